package com.brilabex.metrics.collection;

import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricRegistry;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metrics.MetricInfo;
import com.brilabex.metrics.MetricsStateManager;
import com.brilabex.metrics.mapper.DefaultMetricMapper;
import com.brilabex.metrics.mapper.MetricMapper;
import com.brilabex.types.InfoTable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;

/**
 * Static-only helper; the private constructor prevents instances.
 */
public class MetricCollector {

    private static Logger logger = LogUtilities.getInstance().getApplicationLogger(MetricCollector.class);

    private MetricCollector() {

    }

    /**
     * Fetches and converts local metrics matching a given prefix into an InfoTable.
     *
     * @param prefix The prefix of the metrics you wish to retrieve
     * @param prefixes A set of strings to be delimited and appended to the prefix in order to provide a full path for the requested metric.
     * @return an {@link InfoTable} containing all metrics matching the given prefix information
     */
    public static InfoTable getMetrics(String prefix, String... prefixes) throws Exception {
        return getMetrics(new DefaultMetricMapper(), prefix, prefixes);
    }

    /**
     * Fetches and converts local metrics matching a given prefix into an InfoTable.
     * @param metricMapper {@link MetricMapper} to be used in the creation of the {@link InfoTable}
     * @param prefix The prefix of the metrics you wish to retrieve
     * @param prefixes A set of strings to be delimited and appended to the prefix in order to provide a full path for the requested metric.
     * @return an {@link InfoTable} containing all metrics matching the given prefix information
     */
    public static InfoTable getMetrics(MetricMapper metricMapper, String prefix, String... prefixes) {

        // MetricRegistry.name joins the non-empty parts with dots, so "a" with {"b", "c"} becomes
        // "a.b.c". A null array leaves the prefix unchanged.
        String metricPrefix = prefixes != null ? MetricRegistry.name(prefix, prefixes) : prefix;

        logger.debug("Getting metrics for prefix: {}", metricPrefix);

        // A failure on any metric ends the scan and is logged only at debug. The returned table
        // then holds whatever was mapped before the failure.
        try {
            MetricsStateManager.getInstance().getRegistry().getMetrics().entrySet().stream()
                    .filter(entry -> entry.getKey().startsWith(metricPrefix))
                    .forEach(entry -> {
                        Metric metric = entry.getValue();
                        MetricInfo metricInfo = MetricInfo.elementOf(entry.getKey());
                        metricMapper.handle(metricInfo, metric);
                    });
        } catch (Exception e) {
            logger.debug("Failed to handle metric: {}", metricPrefix, e);
        }

        logger.debug("Successfully gathered requested metrics.");

        return metricMapper.getResultInfoTable();
    }

    /**
     * Fetches metrics based on a series of prefixes and produces a metric map with a corresponding {@link InfoTable} for each given prefix.  Both
     * the metric name and its value are returned in the {@link InfoTable}, but the information depends on the {@link MetricMapper} implementation.
     * @param compoundQueries the {@link CompoundQuery} objects to use for retrieving a set of metric prefixes and their tweaking options
     * @return Map with a corresponding {@link InfoTable} holding the field values based on the defined filters
     */
    public static Map<String, InfoTable> getMetrics(List<CompoundQuery> compoundQueries) {
        ArgumentValidator.validateNotNull(compoundQueries, "compoundQueries cannot be null");

        // Unlike the single-prefix variant, errors are caught per metric, so one bad metric does
        // not stop the rest from being mapped.
        MetricsStateManager.getInstance().getRegistry().getMetrics().entrySet().stream()
                .filter(entry -> matchesAnyPrefix(entry.getKey(), compoundQueries))
                .forEach(entry -> {
                    MetricInfo metricInfo = MetricInfo.elementOf(entry.getKey());

                    try {
                        Metric metric = entry.getValue();
                        // hand the metric to the mapper of the first query whose prefix matches
                        CompoundQuery complexQuery = getComplexQuery(entry.getKey(), compoundQueries);
                        MetricMapper metricMapper = complexQuery.getMetricMapper();

                        metricMapper.handle(metricInfo, metric);
                    } catch (Exception e) {
                        logger.debug("Failed to handle metric: {}", metricInfo.getRegisteredName(), e);
                    }
                });

        // Keyed by prefix, so of two queries with the same prefix only the later one's table is
        // kept. A query that matched nothing still gets an entry holding its mapper's table.
        Map<String, InfoTable> resultMap = new HashMap<>();
        compoundQueries.forEach(complexQuery -> {
            resultMap.put(complexQuery.getPrefix(), complexQuery.getMetricMapper().getResultInfoTable());
        });

        logger.debug("Successfully gathered requested metrics.");

        return resultMap;
    }

    /**
     * The first argument is a full registered metric name, tested against each query prefix.
     */
    private static boolean matchesAnyPrefix(String prefix, List<CompoundQuery> complexQueries) {
        return complexQueries.stream()
                .anyMatch(complexQuery -> prefix.startsWith(complexQuery.getPrefix()));
    }

    /**
     * Overlapping prefixes such as "a" and "a.b" send a metric like "a.b.x" to only one mapper,
     * never both. Returns null when nothing matches, but callers pass only names that already
     * passed matchesAnyPrefix.
     */
    private static CompoundQuery getComplexQuery(String prefix, List<CompoundQuery> complexQueries) {
        AtomicReference<CompoundQuery> compoundQueryAtomicReference = new AtomicReference<>();

        complexQueries.stream()
                .filter(complexQuery -> prefix.startsWith(complexQuery.getPrefix()))
                .findAny()
                .ifPresent(compoundQueryAtomicReference::set);

        return compoundQueryAtomicReference.get();
    }
}
