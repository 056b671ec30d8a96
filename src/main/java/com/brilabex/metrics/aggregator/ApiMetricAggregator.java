/*
 * Each server writes its numeric metric values into a shared javax.cache cache, keyed by (metric
 * key, platform id), with the value stored as a string. Readers sum the values stored for one key
 * across servers and return either a double or a one-row table holding that sum. Writes happen
 * only in clustered mode. In clustered mode with the landscape initialized, reads look up each
 * platform id that service discovery reports; otherwise they scan every cache entry and match on
 * the first tuple element. A key with no stored values makes the read throw.
 */
package com.brilabex.metrics.aggregator;

import com.brilabex.cache.CacheProvider;
import com.brilabex.cache.values.Tuple2;
import com.brilabex.common.exceptions.BrilabexRuntimeException;
import com.brilabex.discovery.LandscapeFactory;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metrics.utils.DoubleTypeConverter;
import com.brilabex.system.ServiceDiscovery;
import com.brilabex.system.configuration.PlatformSettings;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;

import java.rmi.UnexpectedException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import javax.cache.Cache;

import org.slf4j.Logger;

/**
 * Lightweight service for aggregating api metrics in clustered mode.
 * It aggregates metrics each server shares via the metrics cache by summing them.
 * To get the aggregated value, it should be retrieved from the metric cache and either
 * converted to an infotable or their numeric equivalents should be returned.
 */
public class ApiMetricAggregator {

    private static final Logger logger = LogUtilities.getInstance().getApplicationLogger(ApiMetricAggregator.class);

    // static class members
    private static ApiMetricAggregator INSTANCE = null;
    private static final String CACHE_IDENTIFIER = "_MetricsCollection";
    /**
     * Resolves to "ApiMetricAggregator_MetricsCollection"; it is public so other code can open the
     * same cache by name.
     */
    public static final String RESOURCE_METRICS_CACHE_NAME = ApiMetricAggregator.class.getSimpleName() + CACHE_IDENTIFIER;

    // class members
    private final String PLATFORM_ID = PlatformSettings.getInstance().getPlatformId();
    /**
     * Because the key pairs the metric key with this server's platform id, a server's next put for
     * a key overwrites its own entry and leaves other servers' entries alone.
     */
    private final Cache<Tuple2<String, String>, String> resourceMetricsCache;

    private ApiMetricAggregator() {
        this.resourceMetricsCache = CacheProvider.getInstance().getCache(RESOURCE_METRICS_CACHE_NAME);
    }

    /**
     * Lazy double-checked creation; the cache handle is fetched once in the constructor and reused
     * for every call.
     */
    public static ApiMetricAggregator getInstance() {
        if (null == INSTANCE) {
            synchronized (ApiMetricAggregator.class) {
                if (null == INSTANCE) {
                    INSTANCE = new ApiMetricAggregator();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Values are stored via String.valueOf, so 5L becomes "5" and 2.5 becomes "2.5". Failures of
     * put are logged at debug and swallowed, so callers never see a cache error.
     */
    public void cacheMetric(String key, Number value) {
        if (PlatformSettings.getInstance().isClusteredModeEnabled()) {
            try {
                this.resourceMetricsCache.put(new Tuple2<>(key, PLATFORM_ID), String.valueOf(value));
                logger.trace("cached metric {} with value {}", key, value);
            } catch (Exception e) {
                logger.debug("Failed to cache metric: {}", key, e);
            }
        } else {
            logger.debug("Skipping caching attempt in single server mode.");
        }
    }

    /**
     * Builds a table with one NUMBER field "value" and one row holding the sum; any exception from
     * getAggregatedValue propagates.
     */
    public InfoTable getAggregatedValueInInfoTable(String key) throws Exception {
        InfoTable result = new InfoTable();
        result.addField(new FieldDefinition("value", BaseTypes.NUMBER));
        ValueCollection row = new ValueCollection(1);
        row.put("value", BaseTypes.ConvertToPrimitive(getAggregatedValue(key), BaseTypes.NUMBER));
        result.addRow(row);
        return result;
    }

    public double getAggregatedValue(String key) throws Exception {
        List<Double> values = new ArrayList<>();
        if (PlatformSettings.getInstance().isClusteredModeEnabled() && LandscapeFactory.isInitialized()) {
             // Only platform ids known to discovery are read, so entries from servers missing from
             // that list are ignored and absent entries are skipped. Conversion errors here
             // propagate without wrapping.
             ServiceDiscovery.getPlatformIds().stream()
                    .map(platformId -> new Tuple2<>(key, platformId))
                    .map(resourceMetricsCache::get)
                    .filter(Objects::nonNull)
                    .mapToDouble(DoubleTypeConverter::convert)
                    .forEach(values::add);
        } else { // otherwise, scan the entries of the cache for the requested key.
            // This path visits every entry in the cache, so its cost grows with the number of
            // metrics times servers.
            Iterator<Cache.Entry<Tuple2<String, String>, String>> iterator = this.resourceMetricsCache.iterator();
            while (iterator.hasNext()) {
                Cache.Entry<Tuple2<String, String>, String> next = iterator.next();
                // Matches on the key part only, so values from all platform ids for this key are
                // summed.
                if (next != null && key.equals(next.getKey()._1)) {
                    try {
                        values.add(DoubleTypeConverter.convert(next.getValue()));
                    } catch (Exception e) {
                        logger.debug("Only numeric values should be placed in the cache. Found another type while processing metric: {}", key);
                        // One non-numeric entry aborts the whole read, with the conversion error
                        // attached as the cause.
                        throw new UnexpectedException("Failed to parse cached metric value to a numeric field.", e);
                    }
                }
            }
        }

        // An empty list means no server had a value for the key, which is kept distinct from a
        // real sum of zero.
        if (values.isEmpty()) {
            throw new BrilabexRuntimeException("Requested metric does not have aggregated values");
        }

        // For example, entries "3" and "4.5" for the key give 7.5.
        return values.stream().mapToDouble(value -> value).sum();
    }
}
