package com.brilabex.metrics.reporter;

import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.Reporter;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metrics.IMetric;
import com.brilabex.metrics.MetricsStateManager;
import com.brilabex.system.subsystems.platform.MetricsReportingTask;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.VariantPrimitive;

import java.util.Map;

import org.slf4j.Logger;

/**
 * This class is used for reporting the metrics registered with the {@link MetricsStateManager} in InfoTable format.
 */
public class ParecReporter implements Reporter {
	private static final Logger LOG = LogUtilities.getInstance().getApplicationLogger(ParecReporter.class);

	/**
	 * Taken once in the constructor, so report only reflects metrics as of construction; build a
	 * new reporter for fresh values.
	 */
	private final Map<String, IMetric> snapshot;

	/**
	 * Constructs a ParecReporter
	 */
	public ParecReporter(MetricFilter metricFilter) {
		this.snapshot = MetricsStateManager.getInstance().getSnapshot(metricFilter);
	}

	/**
	 * Returns an infotable with the snapshot taken at construction time
	 * @return one row per metric with its name and value
	 */
	public InfoTable report() {
		InfoTable result = new InfoTable(MetricsReportingTask.getReportDataShape());

		// A single metric that fails to convert aborts the whole report with a RuntimeException
		// after logging.
		this.snapshot.forEach((key, metric) -> {
			IPrimitiveType<?, ?> converted = null;
			try {
				converted = metric.toPrimitive();
			} catch (Exception e) {
				LOG.error("Could not serialize metric " + key, e);
				LogUtilities.logExceptionDetails(ParecReporter.class, e);
				throw new RuntimeException(e);
			}
			// Metrics with no primitive form are skipped silently instead of producing an empty
			// row.
			if (converted == null) {
				return;
			}

			// Column names must match the data shape from MetricsReportingTask.getReportDataShape.
			ValueCollection metricRow = new ValueCollection(2);
			metricRow.put("name", new StringPrimitive(key));
			metricRow.put("value", new VariantPrimitive(converted));
			result.addRow(metricRow);
		});

		return result;
	}

	/**
	 * Holds only its snapshot, so there is nothing to release.
	 */
	@Override
	public void close() {
	}
}
