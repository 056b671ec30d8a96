/*
 * write is called once for each metric with its MetricInfo and writes a HELP/TYPE header followed
 * by that metric's sample lines to the given Writer, which is neither flushed nor closed here. The
 * only state is timestamp, which every later write on the same instance appends to each of its
 * samples. So it must be set before the metrics of one scrape are written. Counters, meters and
 * gauges write a single sample. Timers and histograms go through writeSummary.
 */
package com.brilabex.metrics.reporter;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.Metric;
import com.codahale.metrics.Snapshot;
import com.codahale.metrics.Timer;
import com.brilabex.metrics.MetricInfo;
import com.brilabex.types.primitives.IPrimitiveType;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes metrics in the Prometheus text exposition format (version 0.0.4), one family per
 * metric, named after the registered metric name with every character outside [a-zA-Z0-9_:]
 * replaced by '_'. Counters become counters, meters counters named "_total", numeric and boolean
 * gauges gauges, histograms and timers summaries (quantiles and count; timer values in
 * seconds). Gauges with other values are left out. Samples carry the timestamp when one is set.
 */
public class PrometheusExporter {
    /**
     * Timer snapshots hold nanoseconds, and multiplying by 1/1e9 gives seconds, for example a
     * median of 2,500,000 ns becomes 0.0025.
     */
    private static final double NANOS_PER_SECOND = 1_000_000_000d;

    /**
     * The default of -1 writes no timestamps until setTimestamp is called with a value of zero or
     * more.
     */
    private long timestamp = -1;

    /**
     * Milliseconds since the epoch, written after every sample; a negative value writes none.
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @SuppressWarnings("rawtypes")
    public void write(Writer writer, Metric metric, MetricInfo info) throws IOException {
        // For example "Platform.Core.Subsystems.X-Count" becomes
        // "Platform_Core_Subsystems_X_Count".
        String name = sanitize(info.getRegisteredName());
        if (metric instanceof Counter) {
            writeHeader(writer, name, info, "counter");
            writeSample(writer, name, null, ((Counter) metric).getCount());
        } else if (metric instanceof Meter) {
            // Only the meter's count is exported; its rates are not written.
            writeHeader(writer, name + "_total", info, "counter");
            writeSample(writer, name + "_total", null, ((Meter) metric).getCount());
        } else if (metric instanceof Gauge) {
            Double value = toDouble(((Gauge) metric).getValue());
            // A gauge whose value does not convert writes nothing at all, not even its header.
            if (value != null) {
                writeHeader(writer, name, info, "gauge");
                writeSample(writer, name, null, value);
            }
        } else if (metric instanceof Timer) {
            writeSummary(writer, name, info, ((Timer) metric).getSnapshot(), ((Timer) metric).getCount(), 1 / NANOS_PER_SECOND);
        } else if (metric instanceof Histogram) {
            // Histogram values are written unscaled, with a factor of 1.
            writeSummary(writer, name, info, ((Histogram) metric).getSnapshot(), ((Histogram) metric).getCount(), 1);
        }
    }

    /**
     * Writes one header, six quantile samples taken from the same snapshot, each multiplied by
     * factor, then the count under name_count with no factor.
     */
    private void writeSummary(Writer writer, String name, MetricInfo info, Snapshot snapshot, long count, double factor) throws IOException {
        writeHeader(writer, name, info, "summary");
        writeSample(writer, name, "0.5", snapshot.getMedian() * factor);
        writeSample(writer, name, "0.75", snapshot.get75thPercentile() * factor);
        writeSample(writer, name, "0.95", snapshot.get95thPercentile() * factor);
        writeSample(writer, name, "0.98", snapshot.get98thPercentile() * factor);
        writeSample(writer, name, "0.99", snapshot.get99thPercentile() * factor);
        writeSample(writer, name, "0.999", snapshot.get999thPercentile() * factor);
        // The long count is widened to double, so it prints with a decimal part, for example
        // "42.0".
        writeSample(writer, name + "_count", null, count);
    }

    private static void writeHeader(Writer writer, String name, MetricInfo info, String type) throws IOException {
        String description = info.getDescription();
        // HELP is written only when there is a description; TYPE is always written.
        if (description != null && !description.isEmpty()) {
            // Backslashes are escaped before newlines; in the reverse order, the backslash
            // inserted for "\n" would be doubled again.
            writer.write("# HELP " + name + " " + description.replace("\\", "\\\\").replace("\n", "\\n") + "\n");
        }
        writer.write("# TYPE " + name + " " + type + "\n");
    }

    private void writeSample(Writer writer, String name, String quantile, double value) throws IOException {
        // A line reads the name, then {quantile="0.95"} when a quantile is given, a space, the
        // value, and the timestamp when one is set, for example "x_count 42.0".
        StringBuilder line = new StringBuilder(name);
        if (quantile != null) {
            line.append("{quantile=\"").append(quantile).append("\"}");
        }
        line.append(' ').append(formatValue(value));
        if (timestamp >= 0) {
            line.append(' ').append(timestamp);
        }
        writer.write(line.append('\n').toString());
    }

    private static String formatValue(double value) {
        // NaN and the infinities get the spellings the text format uses; finite values use
        // Double.toString, for example 0.0025 gives "0.0025".
        if (Double.isNaN(value)) {
            return "NaN";
        }
        if (Double.isInfinite(value)) {
            return value > 0 ? "+Inf" : "-Inf";
        }
        return Double.toString(value);
    }

    static String sanitize(String registeredName) {
        String name = registeredName.replaceAll("[^a-zA-Z0-9_:]", "_");
        // A name may not start with a digit, so for example "9x" becomes "_9x"; an empty
        // registered name makes charAt throw StringIndexOutOfBoundsException.
        return Character.isDigit(name.charAt(0)) ? "_" + name : name;
    }

    @SuppressWarnings("rawtypes")
    private static Double toDouble(Object value) {
        // Wrapped primitives are unwrapped first; then numbers keep their value, booleans give 1.0
        // or 0.0, and anything else gives null, which write treats as "leave this gauge out".
        if (value instanceof IPrimitiveType) {
            value = ((IPrimitiveType) value).getValue();
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1.0 : 0.0;
        }
        return null;
    }
}
