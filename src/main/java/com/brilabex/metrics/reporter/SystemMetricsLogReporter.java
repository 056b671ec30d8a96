package com.brilabex.metrics.reporter;

import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Slf4jReporter;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * Writes the selected metrics to a log at a fixed rate (see the metrics logging settings). The
 * logging level is given by name (TRACE, DEBUG, INFO, WARN, ERROR); any other name logs at INFO.
 */
public final class SystemMetricsLogReporter {

    private final Slf4jReporter reporter;

    private SystemMetricsLogReporter(Slf4jReporter reporter) {
        this.reporter = reporter;
    }

    public static Builder forRegistry(MetricRegistry registry) {
        return new Builder(registry);
    }

    public void start(long period, TimeUnit unit) {
        reporter.start(period, unit);
    }

    public void stop() {
        reporter.stop();
    }

    public static final class Builder {
        private final Slf4jReporter.Builder builder;

        private Builder(MetricRegistry registry) {
            this.builder = Slf4jReporter.forRegistry(registry);
        }

        public Builder outputTo(Logger logger) {
            builder.outputTo(logger);
            return this;
        }

        public Builder filter(MetricFilter filter) {
            builder.filter(filter);
            return this;
        }

        public Builder withLoggingLevel(String loggingLevel) {
            // INFO applies when the name is null or unknown, so the underlying builder always
            // receives a level.
            Slf4jReporter.LoggingLevel level = Slf4jReporter.LoggingLevel.INFO;
            if (loggingLevel != null) {
                try {
                    // Trimming and upper-casing with Locale.ROOT lets " debug " match DEBUG under
                    // any default locale, where a locale-specific case mapping could change
                    // letters such as "i".
                    level = Slf4jReporter.LoggingLevel.valueOf(loggingLevel.trim().toUpperCase(Locale.ROOT));
                } catch (IllegalArgumentException e) {
                    // unknown names keep INFO
                }
            }
            builder.withLoggingLevel(level);
            return this;
        }

        public SystemMetricsLogReporter build() {
            // Each call wraps a new reporter built from the settings given so far.
            return new SystemMetricsLogReporter(builder.build());
        }
    }
}
