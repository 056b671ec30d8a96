/*
 * Declares the one metric available for boolean values: a gauge identified by a string key, marked
 * as extension API.
 */
package com.brilabex.metrics.builder;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metrics.IGauge;

@BrilabexExtensionApiClass(since = { 8, 1, 1 })
public interface IBooleanMetricBuilder extends IMetricBuilder<Boolean>{

    @BrilabexExtensionApiMethod(since = { 8, 1, 1 })
    IGauge<Boolean> gauge(String key);
}
