/*
 * Kinds of metric a metric reports through metricType; the constant names appear in toString and
 * toJSON output.
 */
package com.brilabex.metrics;

public enum MetricType {
    Gauge, Counter, Statistic, List, Set
}
