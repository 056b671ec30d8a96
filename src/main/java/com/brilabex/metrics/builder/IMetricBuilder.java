package com.brilabex.metrics.builder;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;

/**
 * A MetricBuilder provides a type-safe way to create metrics that will be registered with Brilabex's
 * metric registry.
 *
 * @param <T> The value type of the metrics, constrained by a {@link com.brilabex.types.BaseTypes}
 *            enumeration value
 */
@BrilabexExtensionApiClass(since = { 8, 1, 1 })
public interface IMetricBuilder<T> {
}
