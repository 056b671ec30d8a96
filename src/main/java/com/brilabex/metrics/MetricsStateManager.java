package com.brilabex.metrics;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metrics.impl.ReadOnlyCounter;
import com.brilabex.metrics.impl.ReadOnlyGauge;
import com.brilabex.metrics.impl.ReadOnlyStatistic;
import com.brilabex.types.BaseTypes;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

/**
 * Singleton holding the codahale registry, the base type fixed for each metric name, and
 * MetricInfo keyed by registered name.
 */
public class MetricsStateManager {
	private static Logger logger = LogUtilities.getInstance().getApplicationLogger(MetricsStateManager.class);
	
	private static final MetricsStateManager INSTANCE = new MetricsStateManager();
	private MetricRegistry registry = new MetricRegistry();
	private Map<String, BaseTypes> metricConstraints = new ConcurrentHashMap<>();
	private Map<String, MetricInfo> registeredMetricInfoMap = new ConcurrentHashMap<>();

	public static MetricsStateManager getInstance() {
		return INSTANCE;
	}

	public MetricRegistry getRegistry() {
		return this.registry;
	}
	
	public static MetricInfo getRegisteredMetricInfo(String registeredName) {
		return getInstance().registeredMetricInfoMap.get(registeredName);
	}

	/**
	 * To use a single API to manage metrics in the registry with type constraints we will
	 * keep track of all metrics that have been added with the key being the metric name 
	 * and the value being the base type for this metric.
	 * 
	 * This allows two metric creation methods that would normally not be mutually exclusive:
	 * 		codahale gauge or and IGauge 
	 * 
	 * to be added under the same name, which should then specify the same gauge for both the 
	 * old and new api's.
	 * 
	 * The use of the new metrics api is then simply a few more steps to manage type constraints.
	 * 
	 * @param key the metric name
	 * @param type the base type the metric must have
	 * @return true if the metric's registered type matches the given type
	 */
	@SuppressWarnings("unchecked")
	public boolean checkMetricConstraint(String key, BaseTypes type) {
		
		// The first caller fixes the type for a key. A later check with a different type returns
		// false, for example INTEGER first and then STRING. The value is read again because
		// removeMetric may drop the key in between.
		BaseTypes oldType = this.metricConstraints.putIfAbsent(key, type);
		
		// constraint matches, nothing to do
		if (type.equals(this.metricConstraints.get(key))) {
		    if (logger.isTraceEnabled()) {
    		    // A null oldType means this call registered the constraint.
    		    if( oldType != null) {
    		        logger.trace("Metric with key [{}] and type [{}] already existed - using existing registered metric", key, type);
    		    } else {
                    logger.trace("No Metric with key [{}] and type [{}] found - Creating new Metric", key, type);
    		    }
		    }
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Unregister a metric from the registry and queue its deletion from the DB.
	 * @param key The key of the metric
	 */
	@SuppressWarnings("unchecked")
	public void removeMetric(String key) {
		// computeIfPresent runs atomically per key, and returning null removes the constraint. The
		// delete is queued and the registry entry removed only when a constraint existed.
		this.metricConstraints.computeIfPresent(key, (name,clazz) -> {
			MetricsPersistenceProcessor.getInstance().queueMetricDelete(name);
			registry.remove(name);
			
			return null;
		});
	}
	
	public void removeMatchingMetrics(MetricFilter filter) {
		for(Map.Entry<String,BaseTypes> entry : this.metricConstraints.entrySet()) {
			// The filter receives a null metric when a constraint exists but the registry has no
			// entry for that name.
			if(filter.matches(entry.getKey(), this.registry.getMetrics().get(entry.getKey()))) {
				removeMetric(entry.getKey());
			}
		}
	}
	
	public Map<String,IMetric> getSnapshot() {
		// Every registry entry goes through cloneMetric. A metric without a type constraint
		// therefore appears with a null value.
		return Collections.unmodifiableMap(cloneMetrics(registry.getMetrics()));
	}
	
	public Map<String,IMetric> getSnapshot(MetricFilter filter) {
		Map<String, IMetric> snapshot = new TreeMap<>();
		// Only gauges, counters and histograms are included; timers and meters are left out of the
		// filtered snapshot.
		Map<String, IMetric> gauges = cloneMetrics(registry.getGauges(filter));
		Map<String, IMetric> counters = cloneMetrics(registry.getCounters(filter));
		Map<String, IMetric> histograms = cloneMetrics(registry.getHistograms(filter));
		snapshot.putAll(gauges);
		snapshot.putAll(counters);
		snapshot.putAll(histograms);
		
		return Collections.unmodifiableMap(snapshot);
	}

	public BaseTypes getBaseTypesForMetric(String key) {
		return this.metricConstraints.get(key);
	}

	/**
	 * Converts a set of codahale metrics to our implemented read-only metric 
	 * @param source the set of metrics to clone
	 * @return the map of iterable metrics
	 */
	@SuppressWarnings({ "unchecked", "rawtypes"})
	private Map<String,IMetric> cloneMetrics(Map<String,? extends Metric> source) {
		Map<String, IMetric> result = new TreeMap<>();
		for(Map.Entry<String,? extends Metric> entry : source.entrySet()) {
			String key = entry.getKey();
			Metric original = entry.getValue();
			IMetric copy = cloneMetric(key, original);
			result.put(key, copy);
		}
		return result;
	}
	
	/**
	 * Clones a codahale metric to our custom read-only variant
	 * @param key the name of the metric
	 * @param original the metric itself
	 * @return a clone of the orignial metric as a custom read-only metric
	 */
	@SuppressWarnings({ "unchecked", "rawtypes"})
	public IMetric cloneMetric(String key, Metric original) {
		BaseTypes type = this.getBaseTypesForMetric(key);
		// A metric registered only through registerGauge or the addOrGet helpers has no
		// constraint, so it maps to null.
		if(type == null) {
			return null;
		}
		IMetric copy;
		if(original instanceof com.codahale.metrics.Gauge) {
			copy = new ReadOnlyGauge(key, type, ((com.codahale.metrics.Gauge)original).getValue());
		} else if(original instanceof com.codahale.metrics.Counter) {
			copy = new ReadOnlyCounter(key, ((com.codahale.metrics.Counter)original).getCount());
		} else if(original instanceof com.codahale.metrics.Histogram) {
			copy = new ReadOnlyStatistic(key, type, ((com.codahale.metrics.Histogram)original).getSnapshot(), ((com.codahale.metrics.Histogram)original).getCount());
		} else {
			throw new UnsupportedOperationException("unexpected metric type encountered");
		}
		return copy;
	}
	
	public static void registerGauge(MetricInfo metricInfo, com.codahale.metrics.Gauge gauge) {
		registerMetricInfo(metricInfo);
        final MetricRegistry metricRegistry = getInstance().getRegistry();
        // MetricRegistry.register throws for a duplicate name, so an existing gauge is kept and
        // the new one ignored.
        if(!metricRegistry.getMetrics().containsKey(metricInfo.getRegisteredName())) {
            metricRegistry.register(metricInfo.getRegisteredName(), gauge);
        } else {
            if(logger.isDebugEnabled()) {
                logger.debug("Gauge with category: {} and name: {} already exists in the registry.", metricInfo.getCategoryName(), metricInfo.getName());
            }
        }
    }
	
	public static Counter addOrGetCounter(MetricInfo metricInfo) {
		registerMetricInfo(metricInfo);
		return getInstance().getRegistry().counter(metricInfo.getRegisteredName());
	}
	
	private static void registerMetricInfo(MetricInfo metricInfo) {
		// The MetricInfo is recorded even when the metric already exists, and the latest one wins.
		getInstance().registeredMetricInfoMap.put(metricInfo.getRegisteredName(), metricInfo);
	}
	
	public static Histogram addOrGetHistogram(MetricInfo metricInfo) {
		registerMetricInfo(metricInfo);
		return getInstance().getRegistry().histogram(metricInfo.getRegisteredName());
	}
	
	public static Timer addOrGetTimer(MetricInfo metricInfo) {
		registerMetricInfo(metricInfo);
		return getInstance().getRegistry().timer(metricInfo.getRegisteredName());
	}
	
	public static void unregisterMetrics(String prefix) {
		final MetricRegistry metricRegsitry = getInstance().getRegistry();
		// Removal is by plain string prefix from the registry and the MetricInfo map only. Type
		// constraints and persisted values are left in place.
		metricRegsitry.getMetrics().entrySet().stream().filter((e) -> e.getKey().startsWith(prefix)).forEach((e) -> {
			metricRegsitry.remove(e.getKey());
			getInstance().registeredMetricInfoMap.remove(e.getKey());
		});
	}

}
