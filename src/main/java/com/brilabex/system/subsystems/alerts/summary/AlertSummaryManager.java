/*
 * Holds alert summary entries in a shared cache keyed by composite name, with a shared integer
 * counter kept alongside as its size. addEntry and removeEntry are the only places that change the
 * counter, and a put only happens while the counter is below maxQueueSize. Each read walks the
 * whole cache, drops entries whose alert no longer exists or is no longer active, then query turns
 * the survivors into an "AlertSummary" InfoTable. That table is filtered by thing and property
 * permissions, acknowledgement state, property name and an optional JSON query, capped at
 * maxItems, and sorted. Acknowledge and remove requests are routed to the source Thing or to
 * AlertManager, and the constructor registers queue and anomaly-alert metric gauges once for the
 * singleton.
 */
package com.brilabex.system.subsystems.alerts.summary;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.brilabex.cache.CacheProvider;
import com.brilabex.cache.SharedIntegerCounter;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metrics.CachedGaugeMap;
import com.brilabex.metrics.DerivativeGaugeMapValue;
import com.brilabex.metrics.MetricInfo;
import com.brilabex.metrics.MetricsStateManager;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.subsystems.alerts.AlertManager;
import com.brilabex.system.subsystems.alerts.AlertProcessingSubsystem;
import com.brilabex.system.subsystems.alerts.anomalyalert.AnomalyAlertsMetrics;
import com.brilabex.system.subsystems.alerts.data.Alert;
import com.brilabex.system.subsystems.alerts.data.AlertList;
import com.brilabex.things.Thing;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.filters.IFilter;
import com.brilabex.types.data.queries.Query;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.data.sorters.ISort;
import com.brilabex.types.data.sorters.SortCollection;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.cache.Cache;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.slf4j.Logger;

public final class AlertSummaryManager {

	/**
	 * Starting value of maxQueueSize; setMaxQueueSize can replace it at runtime.
	 */
	private static final int DEFAULT_MAX_ITEMS = 50000;

	public static final int MIN_ALLOWED_QUEUE_SIZE = 1;
	public static final int MAX_ALLOWED_QUEUE_SIZE = 2000000;

	private static final Logger logger = LogUtilities.getInstance().getApplicationLogger(AlertSummaryManager.class);

	private Counter totalAlertsQueuedCounter;

	private static volatile AlertSummaryManager singleton = null;

	private int maxQueueSize = DEFAULT_MAX_ITEMS;
	/**
	 * Passed into query as its permission-filter flag; when false, entries are not dropped for an
	 * unknown thing before the authorization check.
	 */
	private boolean isFiltered = true;

	/**
	 * Counts the entries in alertSummaryCache, since the cache itself is never asked for a size
	 * here; it starts at 0 and is bounded to 0..Integer.MAX_VALUE.
	 */
	private SharedIntegerCounter alertSummarySize;

	/**
	 * Keyed by AlertSummaryEntry.getCompositeName(), so one source/property/alert combination
	 * holds at most one entry.
	 */
	private Cache<String, AlertSummaryEntry> alertSummaryCache;

	private AlertSummaryManager() {
		alertSummarySize = CacheProvider.getInstance().getSharedIntegerCounter(this.getClass(), "alertSummarySize", 0,
				0, Integer.MAX_VALUE);
		alertSummaryCache = CacheProvider.getInstance().getCache("alertSummaryManager_alertSummary");
		// Runs once, because the constructor is only reached through getInstance.
		registerMetrics();
	}

	/*
	 * Initializes various AlertSummary based metrics
	 */
	private void registerMetrics() {

		// Reads the shared counter on each sample, so the gauge tracks additions and removals made
		// through this class.
		MetricsStateManager.registerGauge(MetricInfo.ALERT_QUEUE_SIZE, () -> {
			return alertSummarySize.get();
		});

		MetricsStateManager.registerGauge(MetricInfo.ALERT_MAXIMUM_QUEUE_SIZE, this::getMaxQueueSize);

		totalAlertsQueuedCounter = MetricsStateManager.addOrGetCounter(MetricInfo.ALERT_TOTAL_ALERTS_QUEUED);

		// The thing name is rebuilt from the gateway name on every sample, so a changed gateway
		// name is picked up without re-registering.
		MetricsStateManager.registerGauge(MetricInfo.ALERT_THING_WATCHER_TRAINING_SERVICE, () -> {
			// The Analytics Gateway Name + _TrainingThing is the name of the Training service configured thing.
			return AnomalyAlertsMetrics
					.isRemoteThingConnected(AlertProcessingSubsystem.getSubsystemInstance().getAnalyticsGatewayThingName() + "_TrainingThing")
					.getValue().intValue();
		});

		MetricsStateManager.registerGauge(MetricInfo.ALERT_THING_WATCHER_RESULT_SERVICE, () -> {
			// The Analytics Gateway Name + _ResultsThing is the name of the Results service configured thing.
			return AnomalyAlertsMetrics
					.isRemoteThingConnected(AlertProcessingSubsystem.getSubsystemInstance().getAnalyticsGatewayThingName() + "_ResultsThing")
					.getValue().intValue();
		});

		MetricsStateManager.registerGauge(MetricInfo.ALERT_THINGS_ANOMALY_IN_LAST_DAY,
				AnomalyAlertsMetrics::getAnomalyAlertsInLastDay);

		// The four gauges below read their values from this one map gauge, each using its own
		// registered metric name as the key.
		Gauge<Map<String, Integer>> mapGauge = new CachedGaugeMap<>(AnomalyAlertsMetrics::getAnomalyAlertsMetrics);

		MetricsStateManager.registerGauge(MetricInfo.ALERT_TOTAL_ENABLED_ANOMALY_ALERT,
				new DerivativeGaugeMapValue<Integer>(mapGauge,
						MetricInfo.ALERT_TOTAL_ENABLED_ANOMALY_ALERT.getRegisteredName()));

		MetricsStateManager.registerGauge(MetricInfo.ALERT_TOTAL_DISABLED_ANOMALY_ALERT,
				new DerivativeGaugeMapValue<Integer>(mapGauge,
						MetricInfo.ALERT_TOTAL_DISABLED_ANOMALY_ALERT.getRegisteredName()));

		MetricsStateManager.registerGauge(MetricInfo.ALERT_TOTAL_THINGS_WITH_ENABLED_ANOMALY_ALERT,
				new DerivativeGaugeMapValue<Integer>(mapGauge,
						MetricInfo.ALERT_TOTAL_THINGS_WITH_ENABLED_ANOMALY_ALERT.getRegisteredName()));

		MetricsStateManager.registerGauge(MetricInfo.ALERT_TOTAL_THINGS_WITH_DISABLED_ANOMALY_ALERT,
				new DerivativeGaugeMapValue<Integer>(mapGauge,
						MetricInfo.ALERT_TOTAL_THINGS_WITH_DISABLED_ANOMALY_ALERT.getRegisteredName()));
	}

	/**
	 * Double-checked locking; the volatile field lets the unsynchronized first check see a fully
	 * constructed instance.
	 */
	public static AlertSummaryManager getInstance() {
		if (singleton == null) {
			synchronized (AlertSummaryManager.class) {
				if (singleton == null) {
					singleton = new AlertSummaryManager();
				}
			}
		}

		return singleton;
	}

	public List<AlertSummaryEntry> getThingAlertList(String name) {
		// Each call builds a fresh list, which also prunes orphaned entries for that thing from
		// the cache.
		return Collections.unmodifiableList(getActiveAlertSummaryEntries(name));
	}

	public InfoTable queryThingEntries(Double maxItems, String name, Boolean onlyAcknowledged,
			Boolean onlyUnacknowledged, JSONObject query) throws Exception {
		return query(getThingAlertList(name), maxItems, null, isFiltered, onlyAcknowledged, onlyUnacknowledged, query);
	}

	public InfoTable queryThingPropertyEntries(Double maxItems, String name, String propertyName,
			Boolean onlyAcknowledged, Boolean onlyUnacknowledged, JSONObject query) throws Exception {
		return query(getThingAlertList(name), maxItems, propertyName, isFiltered, onlyAcknowledged, onlyUnacknowledged,
				query);
	}

	public InfoTable queryEntries(Double maxItems, Boolean onlyAcknowledged, Boolean onlyUnacknowledged,
			JSONObject query) throws Exception {
		// A null thing name selects entries from every thing.
		return query(getActiveAlertSummaryEntries(null), maxItems, null, isFiltered, onlyAcknowledged,
				onlyUnacknowledged, query);
	}

	private List<AlertSummaryEntry> getActiveAlertSummaryEntries(String sourceThingName) {

		// Walks the entire cache on each call, so the cost grows with the number of stored entries
		// whatever the filter.
		Iterator<Cache.Entry<String, AlertSummaryEntry>> alertSummaryCacheEntryIterator = alertSummaryCache.iterator();

		List<AlertSummaryEntry> activeAlertSummaryEntries = new ArrayList<>();
		List<AlertSummaryEntry> orphanedAlertSummaryEntries = new ArrayList<>();

		while (alertSummaryCacheEntryIterator.hasNext()) {
			Cache.Entry<String, AlertSummaryEntry> alertSummaryCacheEntry = alertSummaryCacheEntryIterator.next();
			if (alertSummaryCacheEntry == null) {
				continue;
			}
			
			AlertSummaryEntry alertSummaryEntry = alertSummaryCacheEntry.getValue();
			
			//if a sourceThingName is specified, then only process entries for that thing.
			if ((sourceThingName == null || sourceThingName.equals(alertSummaryEntry.getSourceThing()))) {
				// Entries without an active alert record are orphaned
				if (!isOrphaned(alertSummaryEntry)) {
					activeAlertSummaryEntries.add(alertSummaryEntry);
				} else {
					// Orphans are gathered first and removed after the loop, so the cache is not
					// changed while it is being iterated.
					orphanedAlertSummaryEntries.add(alertSummaryEntry);
				}
			}
		}

		// Remove the orphaned entries from the cache.
		for (AlertSummaryEntry orphanedAlertSummaryEntry : orphanedAlertSummaryEntries) {
			
			logger.debug("Removing Orphaned Entry: {}", orphanedAlertSummaryEntry.getCompositeName());
			
			// Goes through removeEntry so the size counter stays in step with the cache.
			removeEntry(orphanedAlertSummaryEntry);
		}

		return activeAlertSummaryEntries;
	}

	public int getQueueSize() {
		return alertSummarySize.get();
	}

	public int getMaxQueueSize() {
		return maxQueueSize;
	}

	public void setMaxQueueSize(int value) {
		maxQueueSize = value;
	}

	public boolean isFiltered() {
		return isFiltered;
	}

	public void setFiltered(boolean value) {
		isFiltered = value;
	}

	public void resetBrilabexMetrics() {
		// Decrements by its own current count, which brings the counter back to zero.
		totalAlertsQueuedCounter.dec(totalAlertsQueuedCounter.getCount());
	}

	public void removeAlertSummaryEntries(String source, String property, String name) throws Exception {

		if (StringUtilities.isNonEmpty(source)) {

			Thing sourceThing = ThingUtilities.findThing(source);
			if (sourceThing == null) {
				// An unknown source thing makes the call return without removing anything.
				return;
			}

			// Name plus property removes one entry; property alone removes all entries for that
			// property; neither removes all entries for the thing; a name without a property
			// matches no branch and removes nothing.
			if (!StringUtilities.isBlank(name) && !StringUtilities.isBlank(property)) {
				// If all three SourceThingName/PropertyName/AlertName are specified we delete
				// that specific element
				AlertManager.getInstance().removeAlertSummaryEntry(sourceThing, property, name);
			} else if (!StringUtilities.isBlank(property)) {
				// If only the SourceThingName/PropertyName is specified we delete all elements for that propertyName
				AlertManager.getInstance().removeAlertSummaryEntries(sourceThing, property);
			} else if (StringUtilities.isBlank(name) && StringUtilities.isBlank(property)) {
				// If only the sourceThingName is specified we delete all elements for that thing
				AlertManager.getInstance().removeAlertSummaryEntries(sourceThing);
			}
		}
	}

	public void acknowledgeAlert(String source, String property, String message) throws Exception {
		
		// With a null name, a non-blank property acknowledges every alert on that property, and a
		// blank property acknowledges all of the thing's alerts.
		acknowledgeAlert(source, property, null, message);
		
	}

	public void acknowledgeAlert(String source, String property, String name, String message) throws Exception {

		if (StringUtilities.isNonEmpty(source)) {

			Thing sourceThing = ThingUtilities.findThing(source);
			if (sourceThing == null) {
				return;
			}

			// Same branching as removeAlertSummaryEntries: a name without a property acknowledges
			// nothing.
			if (!StringUtilities.isBlank(name) && !StringUtilities.isBlank(property)) {
				sourceThing.acknowledgeAlertByPropertyAndName(property, name, message);
			} else if (!StringUtilities.isBlank(property)) {
				sourceThing.acknowledgeAlertByProperty(property, message);
			} else if (StringUtilities.isBlank(name) && StringUtilities.isBlank(property)) {
				sourceThing.acknowledgeAllAlerts(message);
			}
		}
	}

	public void addEntry(AlertSummaryEntry entry) {

		// Once the counter reaches the cap, every put is refused, including a replacement for a
		// key that already exists.
		if (alertSummarySize.get() < maxQueueSize) {
			// The size only grows when the entry was not already in the cache.
			if (alertSummaryCache.getAndPut(entry.getCompositeName(), entry) == null) {
				alertSummarySize.incrementAndGet();
			}
			// Counts every accepted put, including replacements, so it can exceed the number of
			// cached entries.
			totalAlertsQueuedCounter.inc();
		} else {
			logger.error("Alert Summary Queue Is Full : Limit Is {}", maxQueueSize);
		}
	}

	public AlertSummaryEntry getEntry(AlertSummaryEntry entry) {
		// Only the probe entry's composite name matters; the event name and other fields are
		// ignored.
		return alertSummaryCache.get(entry.getCompositeName());
	}

	public void removeEntry(AlertSummaryEntry entry) {
		// Decrements only when something was actually removed, so removing a missing key cannot
		// push the count below the real size.
		if (alertSummaryCache.remove(entry.getCompositeName())) {
			alertSummarySize.decrementAndGet();
		}
	}

	/**
	 * Determines if the AlertSummaryEntry has a valid sourceThing, alertName and an active alert record.
	 * 
	 * @param alertSummaryEntry The entry to check.
	 * @return boolean	True the AlertSummaryEntry is "Orphaned", false it has a sourceThing and an active alert record for the alert.
	 */
	boolean isOrphaned(AlertSummaryEntry alertSummaryEntry) {

		Thing thing = ThingManager.getInstance().getEntityDirect(alertSummaryEntry.getSourceThing());

		if (thing == null) {
			return true;
		}

		String alertName = alertSummaryEntry.getAlertRecord().getAlertName();

		AlertList propertyAlerts = thing.getAlerts().getAlertsForProperty(alertSummaryEntry.getSourceProperty());

		// Stays true unless the alert exists on the entry's property and AlertManager reports its
		// record as active.
		boolean isOrphaned = true;

		if (propertyAlerts != null && propertyAlerts.containsKey(alertName)) {
			Alert propertyAlert = propertyAlerts.get(alertName);

			if (propertyAlert != null) {
				isOrphaned = !AlertManager.getInstance().isAlertRecordActive(propertyAlert, thing);
			}
		}

		return isOrphaned;
	}

	private InfoTable query(List<AlertSummaryEntry> entries, Double maxItems, String propertyName, Boolean isFiltered,
			Boolean onlyAcknowledged, Boolean onlyUnacknowledged, JSONObject query) throws Exception {
		IFilter filters = null;
		ISort sorters = null;

		// Created before the query is parsed, because parseQuery reads the table's data shape.
		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("AlertSummary");

		if (query != null) {
			Query parsedQuery = new Query(query);

			parsedQuery.parseQuery(it);
			filters = parsedQuery.getFilters();
			sorters = parsedQuery.getSorters();
		}

		if (maxItems == null) {
			// With no limit given, at most 500 rows are returned.
			maxItems = BigDecimal.valueOf(500).doubleValue();
		}

		int nItemCount = 0;
		// One timestamp for the whole query, so every row's duration is measured against the same
		// instant.
		long now = DateTime.now().getMillis();

		// Remember each thing's outcome, so the lookup result for a thing is reused for its later
		// entries.
		HashSet<String> permittedThings = new HashSet<String>();
		HashSet<String> deniedThings = new HashSet<String>();

		SecurityContext userSecurityContext = ThreadLocalContext.getSecurityContext();

		for (AlertSummaryEntry entry : entries) {

			Thing thing = ThingManager.getInstance().getEntity(entry.getSourceThing());

			// Check if we have authorization to read entries from the thing. If filter is
			// off then all are allowed.
			if (isFiltered && !permittedThings.contains(entry.getSourceThing())) {
				if (deniedThings.contains(entry.getSourceThing())) {
					continue;
				} else if (thing == null){
					// When filtering is on, a thing that cannot be found is remembered as denied
					// and all of its entries are skipped.
					deniedThings.add(entry.getSourceThing());
					continue;
				}else {
					permittedThings.add(entry.getSourceThing());
				}
			}

			// onlyUnacknowledged drops acknowledged records and wins when both flags are true;
			// onlyAcknowledged alone drops unacknowledged records; a non-empty propertyName drops
			// entries on other properties.
			if (((onlyAcknowledged || onlyUnacknowledged)
					&& ((onlyUnacknowledged && entry.getAlertRecord().isAcknowledged())
							|| (!onlyUnacknowledged && onlyAcknowledged && !entry.getAlertRecord().isAcknowledged())))
					|| (StringUtilities.isNonEmpty(propertyName) && !propertyName.equals(entry.getSourceProperty()))) {
				continue;
			}
			
			// Any exception from the check skips the entry, including one raised when filtering is
			// off and the thing is null.
			try {
				// Skip entries whose property the user is not allowed to read
			    thing.checkRunTimeAuthorization(PermissionTypes.PropertyRead, entry.getSourceProperty(), userSecurityContext, true);
			} catch(Exception e) {
				continue;
			}

			ValueCollection values = entry.toValueCollection(now);

			if (filters != null) {
				// A filter was specified. Skip to the next entry if the entry's value collection
				// does not meet the filter's criteria
				if (!filters.evaluateFilter(values)) {
					// The filter runs on the built row, so it can test the computed duration and
					// the other record fields.
					continue;
				}

				it.addRow(values);
				nItemCount++;

				// The cap counts rows kept after filtering and compares an int with a double, e.g.
				// maxItems 2.5 stops after the third row.
				if (nItemCount >= maxItems) {
					break;
				}

			} else {
				// No filter specified, just add the entry to the InfoTable
				it.addRow(values);
				nItemCount++;

				if (nItemCount >= maxItems) {
					break;
				}
			}
		}

		// Sorting happens after the cap, so the rows kept are the first ones in cache iteration
		// order, not the first ones in sorted order.
		if (sorters != null) {
			it.sortRows(sorters);
		} else {
			// Without query sorters, rows are ordered on the timestamp column using GenericSorter
			// with its flag set to false.
			SortCollection sorts = new SortCollection();
			sorts.addSort(new GenericSorter("timestamp", false));

			it.sortRows(sorts);
		}

		return it;
	}
}
