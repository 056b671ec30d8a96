/*
 * Shared contract for every metric kind: a key, a value type, a MetricType, and conversions to a
 * platform primitive and to JSON. The three string constants are the field names
 * AbstractMetric.toJSON uses for value type, metric type and value.
 */
package com.brilabex.metrics;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.primitives.IPrimitiveType;

import org.json.JSONObject;

@BrilabexExtensionApiClass(since = {8, 1, 1})
public interface IMetric {

    String VALUE_TYPE = "valueType";
    String METRIC_TYPE = "metricType";
    String VALUE = "value";

    @BrilabexExtensionApiMethod(since = {8, 1, 1})
    String key();

    BaseTypes valueType();

    MetricType metricType();

    IPrimitiveType<?,?> toPrimitive() throws Exception;

    JSONObject toJSON() throws Exception;

    Object getJSONSerializedValue() throws Exception;

}
