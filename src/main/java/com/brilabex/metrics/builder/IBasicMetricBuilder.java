/*
 * Declares the metrics a generic builder can create, each identified by a string key: a
 * single-value gauge, a gauge over a list of values, and a set. The annotations mark them as
 * extension API.
 */
package com.brilabex.metrics.builder;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metrics.IGauge;
import com.brilabex.metrics.IMetricSet;

import java.util.List;

@BrilabexExtensionApiClass(since = { 8, 1, 1 })
public interface IBasicMetricBuilder<T> extends IMetricBuilder<T> {

    @BrilabexExtensionApiMethod(since = { 8, 1, 1 })
    IGauge<T> gauge(String key);

    @BrilabexExtensionApiMethod(since = { 8, 1, 1 })
    IGauge<List<T>> list(String key);

    @BrilabexExtensionApiMethod(since = { 8, 1, 1 })
    IMetricSet<T> set(String key);
}
