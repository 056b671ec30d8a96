package com.brilabex.metrics;

import com.brilabex.common.exceptions.PropertyAccessException;
import com.brilabex.common.utils.ExecutorServiceUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.metrics.impl.MetricFactory;
import com.brilabex.persistence.TransactionFactory;
import com.brilabex.persistence.provider.IPersistencePropertyProvider;
import com.brilabex.persistence.provider.PersistencePropertyEntry;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.system.configuration.PlatformSettings;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.constants.QualityStatus;
import com.brilabex.types.primitives.JSONPrimitive;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * The metrics persistence processor which is responsible for managing persisted metrics. It is a singleton object and controls loading
 * and writing persisted metrics based on incoming updates
 */
public class MetricsPersistenceProcessor {

	private static final Logger _logger = LogUtilities.getInstance().getApplicationLogger(MetricsPersistenceProcessor.class);

	/**
	 * How often we write metrics out to the DB. This is a way to throttle metric
	 * writes. For example, if a metric gets incremented by 1 a million times in
	 * one second, we don't need to write it out a million times.
	 */
	private static final long METRIC_WRITE_INTERVAL = 1000;

	/**
	 * This key is also the property name under which the list of persisted metric names is stored.
	 * queueMetricWrite rejects it as a metric name so that a metric can never overwrite that list.
	 */
	private static final String METRIC_NAMES_KEY = "__persistedMetricNames";
	private static final PropertyDefinition METRIC_NAMES_PROPERTY_DEFINITION = new PropertyDefinition(METRIC_NAMES_KEY, "", BaseTypes.JSON);

	private static MetricsPersistenceProcessor INSTANCE = new MetricsPersistenceProcessor();

	/**
	 * Get the metrics persistence processor
	 */
	public static MetricsPersistenceProcessor getInstance() {
		return INSTANCE;
	}
	
	/**
	 * The subsystem ID and the platform ID are joined into one ID. Every metric property and the
	 * name list are stored under this ID, so platforms with different IDs keep separate metric
	 * sets.
	 */
	private static String getPersistenceId() {
		return PlatformSubsystem.getSubsystemInstance().getID() + PlatformSettings.getInstance().getPlatformId();
	}

	/**
	 * A set of unique persisted metric names
	 */
	private final Set<String> persistedMetricNames = ConcurrentHashMap.newKeySet();

	/**
	 * A map that keeps all metric names and their values that need to be written to the DB
	 */
	private final Map<String, IMetric> metricWriteQueue = new HashMap<>();

	/**
	 * A scheduler to manage metric writes
	 */
	private ScheduledExecutorService scheduler;
	private final AtomicBoolean initialized = new AtomicBoolean();
	private IPersistencePropertyProvider persistenceProvider;

	/**
	 * Creates a metrics persistence processor. Use getInstance() to get a metrics persistence processor.
	 */
	private MetricsPersistenceProcessor() {
	}

	/**
	 * Acquire the persistence provider and read the list of persisted metric names.
	 */
	private void preInitialize() {
		PersistencePropertyEntry metricNamesVTQ = null;
		try {
			this.persistenceProvider = PlatformSubsystem.getDefaultPropertyProvider();
		} catch (Exception e) {
			_logger.error("Unable to get the default persistence provider.");
			LogUtilities.logExceptionDetails(this.getClass(), e);
			// ExceptionInInitializerError is an Error, not an Exception, so callers that catch
			// Exception will not swallow a missing provider.
			throw new ExceptionInInitializerError(e);
		}
		try {
			// A read failure here only logs a warning. The name set then stays empty and no
			// metrics are restored. A null entry means nothing has been persisted yet.
			metricNamesVTQ = persistenceProvider.getPropertyVTQ(MetricsPersistenceProcessor.getPersistenceId(), METRIC_NAMES_PROPERTY_DEFINITION);
		} catch (PropertyAccessException e) {
			_logger.warn("Problem getting property VTQ", e);
		}
		try {
			if (metricNamesVTQ != null) {
				// The stored value wraps the array under the same key, as persistMetricNames
				// writes it: {"__persistedMetricNames": ["a", "b"]}.
				JSONObject metricNamesValue = (JSONObject) BaseTypes.ConvertToObject(metricNamesVTQ.getValue(), BaseTypes.JSON);
				JSONArray metricNames = metricNamesValue.getJSONArray(METRIC_NAMES_KEY);
				for (int i = 0; i < metricNames.length(); i++) {
					persistedMetricNames.add(metricNames.getString(i));
				}
			}
		} catch (Exception e) {
			_logger.error("Unable to read persisted metrics.");
			LogUtilities.logExceptionDetails(this.getClass(), e);
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * Initialize the metric persistence processor and restore the persisted metrics.
	 * 
	 * @return this
	 */
	public MetricsPersistenceProcessor initializeMetrics() {
		// The flag is set only after every metric is restored and the writer is started. A failed
		// restore leaves it false, so a later call runs the restore again.
		if(initialized.get()) {
			return this;
		}
		
		preInitialize();
		for(String metricName : persistedMetricNames) {
			try {
				// fetch metric json
				PersistencePropertyEntry metricVTQ = persistenceProvider.getPropertyVTQ(MetricsPersistenceProcessor.getPersistenceId(), new PropertyDefinition(metricName, "", BaseTypes.JSON));
				// Each metric is a separate JSON property named after the metric. It holds
				// valueType, metricType and value. Statistic metrics also hold quantileType,
				// statisticType and an optional n.
				JSONObject metricJson = (JSONObject) BaseTypes.ConvertToObject(metricVTQ.getValue(), BaseTypes.JSON);
				
				// construct metric information from json
				BaseTypes valueType = BaseTypes.valueOf(metricJson.getString("valueType"));
				MetricType metricType = MetricType.valueOf(metricJson.getString("metricType"));
				Object value = metricJson.get("value");
				
				// get or create the metric from the factory, then populate it with the persisted value
				switch(metricType) {
				case Gauge:
					IGauge gauge = MetricFactory.getInstance().getGauge(metricName, valueType);
					gauge.set(BaseTypes.ConvertToObject(value, valueType));
					break;
				case Counter:
					ICounter counter = MetricFactory.getInstance().getCounter(metricName, valueType);
					// The persisted value is added with incr, not set. A counter the factory
					// already holds at 3 ends at 13 after restoring 10.
					counter.incr((Number) BaseTypes.ConvertToObject(value, valueType));
					break;
				case List:
					IGauge listGauge = MetricFactory.getInstance().getListGauge(metricName, valueType);
					// List, Set and Statistic values are serialized InfoTables. Each row carries a
					// "value" field, and the rows are replayed in order.
					InfoTable listValues = InfoTable.fromJSON((JSONObject)value);
					List values = new ArrayList();
					for(int i=0; i<listValues.getRowCount().intValue(); i++) {
						ValueCollection vc = listValues.getRow(i);
						values.add(vc.getPrimitive("value").getValue());
					}
					listGauge.set(values);
					break;
				case Set:
					IMetricSet set = MetricFactory.getInstance().getSet(metricName, valueType);
					InfoTable setValues = InfoTable.fromJSON((JSONObject)value);
					for(int i=0; i<setValues.getRowCount().intValue(); i++) {
						ValueCollection vc = setValues.getRow(i);
						set.add(vc.getPrimitive("value").getValue());
					}
					break;
				case Statistic:
					BaseTypes quantileType = BaseTypes.valueOf(metricJson.getString("quantileType"));
					StatisticType statisticType = StatisticType.valueOf(metricJson.getString("statisticType"));
					// When "n" is absent, the statistic is created with n = 100.
					int n = metricJson.optInt("n", 100);
					IStatistic statistic = MetricFactory.getInstance().getStatistic(metricName, valueType, quantileType, statisticType, n);
					InfoTable statValues = InfoTable.fromJSON((JSONObject)value);
					for(int i=0; i<statValues.getRowCount().intValue(); i++) {
						ValueCollection vc = statValues.getRow(i);
						// A statistic is rebuilt by replaying each stored sample through update,
						// not by restoring computed figures.
						statistic.update(vc.getPrimitive("value").getValue());
					}
					break;
				default:
					_logger.error("Unsupported metric type encountered: {}", metricType.name());
					break;
				}
			} catch (Exception e) {
				_logger.error("Error initializing metric {}", metricName);
				LogUtilities.logExceptionDetails(this.getClass(), e);
				// One bad metric aborts the whole restore, and initialized stays false.
				throw new ExceptionInInitializerError(e);
			}
		}
		ensureMetricWriterRunning();
		// queueMetricWrite drops everything until this flag is true, so any update queued before
		// this point is not written.
		initialized.set(true);
		return this;
	}

	/**
	 * Synchronized so that concurrent callers create only one scheduler. The first write runs one
	 * interval after start.
	 */
	private synchronized void ensureMetricWriterRunning() {
		if (this.scheduler == null) {
			_logger.info("Starting metric persistent processor");
			this.scheduler = Executors.newSingleThreadScheduledExecutor();
			// Run the metric writes MetricWriter every second
			this.scheduler.scheduleAtFixedRate(new MetricWriter(), METRIC_WRITE_INTERVAL, METRIC_WRITE_INTERVAL, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * Shutdown the metric persistence processor
	 */
	public void shutdown() {
		// stop the scheduler if it exists
		if(scheduler != null) {
			_logger.info("Stopping metric persistence provessor");
			ExecutorServiceUtilities.attemptShutdown(scheduler);
		}
	}

	/**
	 * Add a metric to the write queue.
	 * 
	 * @param metric the metric update to be written
	 */
	public void queueMetricUpdate(IMetric metric) {
		// The queue is keyed by metric key. Repeated updates within one interval collapse to one
		// write of the latest entry.
		queueMetricWrite(metric.key(), metric, true);
	}

	/**
	 * Add a metric deletion to the write queue.
	 * 
	 * @param metricKey the key referencing the persisted metric to be deleted
	 */
	public void queueMetricDelete(String metricKey) {
		// A null value marks a delete. It replaces any update queued for the same key in this
		// interval, and a later update replaces it.
		queueMetricWrite(metricKey, null, true);
	}

	/**
	 * Add a metric to the write queue.
	 * The value of the metric parameter determines if this in an update or a delete.
	 * If value is not null, this is an update. If value is null, this is a delete.
	 * 
	 * @param metricKey unique id for the metric on the write queue
	 * @param metric metric value with type or null if this metric needs to be deleted
	 * @param startWriter indicates whether to start the writer scheduler
	 */
	private void queueMetricWrite(String metricKey, IMetric metric, boolean startWriter) {
		if (METRIC_NAMES_KEY.equals(metricKey)) {
			throw new IllegalArgumentException("Invalid metric name");
		}
		// Before initialization, queued writes are silently discarded.
		if (this.initialized.get()) {
			synchronized (this.metricWriteQueue) {
				this.metricWriteQueue.put(metricKey, metric);
			}
			// Retries from the writer pass false, because they already run on the scheduler
			// thread.
			if(startWriter) {
				this.ensureMetricWriterRunning();
			}
		}
	}

	/**
	 * This class encapsulates the logic for draining the writing queue and
	 * updating persistence storage.
	 */
	class MetricWriter extends TimerTask {
		@Override
		public void run() {
			try {
				// Provider calls run under a superuser context. The context is cleared in finally
				// because the scheduler thread is reused for every run.
				ThreadLocalContext.setSecurityContext(SecurityContext.createSuperUserContext());
				// Don't bother doing anything if there are no metrics to write
				if (!metricWriteQueue.isEmpty()) {
					Collection<Map.Entry<String, IMetric>> metricsToWrite = this.drainMetricWriteQueue();
					for (Map.Entry<String, IMetric> metricEntry : metricsToWrite) {
						String metricKey = metricEntry.getKey();
						IMetric metric = metricEntry.getValue();
						if (metric == null) {
							this.deleteMetric(metricKey);
						} else {
							this.saveMetric(metricKey, metric);
						}
					}
				}
			} catch (Exception e) {
				_logger.error("Error persisting metric data, {}", e.getMessage(), e);
			} finally {
				ThreadLocalContext.clearSecurityContext();
			}
		}

		/**
		 * Persist a single metric update
		 * 
		 * @param metricKey the key that uniquely specifies this metric in the write queue
		 * @param metric the metric data to write
		 */
		private void saveMetric(String metricKey, IMetric metric) {
			_logger.trace("Started saving metric {}", metricKey);
			// The name set changes before the write, and the name list is persisted in the same
			// transaction. On failure the name is removed again so the in-memory set matches the
			// stored list.
			boolean nameAdded = false; // track if the name is added to persistedMetricNames so we can undo in case of failure
			try {
				TransactionFactory.beginTransactionRequired();
				if(persistedMetricNames.add(metric.key())) {
					/**
					 * If this is the first persistence of this metric, re-serialize the persisted metric name list and persist it
					 *  Use the flag "nameAdded" to make sure it is added and synced up with persistedMetricNames
					 */
					nameAdded = true;
					persistMetricNames();
				}
				/**
				 *  Writes the metric to the persistence provider as JSON
				 */
				JSONPrimitive serializedMetric = new JSONPrimitive(metric.toJSON());
				persistenceProvider.setPropertyVTQ(MetricsPersistenceProcessor.getPersistenceId(), new PropertyDefinition(metric.key(), "", BaseTypes.JSON), serializedMetric,
						System.currentTimeMillis(), QualityStatus.GOOD, true);
				_logger.trace("Successfully persisted metric {}", metric.key());
			} catch(Exception e) {
				_logger.error("Unable to persist metric {}", metric.key());
				LogUtilities.logExceptionDetails(this.getClass(), e);
				TransactionFactory.failure();
				if (nameAdded) {
					persistedMetricNames.remove(metric.key());
				}
				// A failed write is requeued and retried on the next run, with no limit on
				// retries.
				queueMetricWrite(metricKey, metric, false);
			} finally {
				TransactionFactory.endTransactionRequired();
			}
		}

		/**
		 * Removes a metric from the persisted properties and the persisted metric names if it exists
		 * @param metricKey the key to delete
		 */
		public void deleteMetric(String metricKey) {
			_logger.trace("Started deleting metric {}", metricKey);
			// Only names in the set are deleted. The name is removed first so that
			// persistMetricNames writes the list without it. On failure it is added back and the
			// delete is requeued.
			if(persistedMetricNames.remove(metricKey)) {
				try {
					TransactionFactory.beginTransactionRequired();
					persistenceProvider.deletePropertiesVTQByIdAndName(MetricsPersistenceProcessor.getPersistenceId(), new PropertyDefinition(metricKey, "", BaseTypes.JSON));
					persistMetricNames();
					_logger.trace("Successfully deleted metric {}", metricKey);
				} catch (Exception e) {
					_logger.error("Unable to delete metric {}", metricKey);
					LogUtilities.logExceptionDetails(this.getClass(), e);
					TransactionFactory.failure();
					persistedMetricNames.add(metricKey);
					queueMetricWrite(metricKey, null, false);
				} finally {
					TransactionFactory.endTransactionRequired();
				}
			} else {
				_logger.warn("Attempted to delete metric with unknown key {}", metricKey);
			}
		}

		/**
		 * Serializes the metric name set and persists it
		 * 
		 * @throws JSONException if constructing the JSON fails
		 * @throws PropertyAccessException if persisting the JSON fails
		 */
		private void persistMetricNames() throws JSONException, PropertyAccessException {
			JSONObject json = new JSONObject();
			// The whole name list is rewritten each time a name is added or removed.
			json.put(METRIC_NAMES_KEY, new JSONArray(persistedMetricNames.toArray()));
			persistenceProvider.setPropertyVTQ(MetricsPersistenceProcessor.getPersistenceId(), METRIC_NAMES_PROPERTY_DEFINITION, new JSONPrimitive(json), System.currentTimeMillis(),
					QualityStatus.GOOD, true);
		}

		/**
		 * Removes an unmodifiable copy of the current metric write queue and
		 * clears the current queue so that other processes can continue to
		 * update the queue.
		 * 
		 * @return metrics to write
		 */
		private Collection<Map.Entry<String, IMetric>> drainMetricWriteQueue() {
			Collection<Map.Entry<String, IMetric>> metricsToWrite;
			synchronized (metricWriteQueue) {
				// The entries are copied and cleared under the lock, so producers can keep
				// queueing while the persistence I/O runs outside it.
				metricsToWrite = Collections.unmodifiableCollection(new ArrayList<Map.Entry<String, IMetric>>(metricWriteQueue.entrySet()));
				metricWriteQueue.clear();
			}
			return metricsToWrite;
		}
	}
}
