/*
 * Base for typed metrics: it fixes a key and value type at construction, can check them against an
 * existing metric through the shared MetricsStateManager, and builds identity, text and JSON
 * output on top of the subclass's toPrimitive. Subclasses supply equals, metricType and
 * toPrimitive. They can use the helpers to turn a collection into a one-column table and to queue
 * themselves for persistence.
 */
package com.brilabex.metrics;

import com.codahale.metrics.MetricRegistry;
import com.brilabex.common.utils.SerializationOption;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.InfoTablePrimitive;

import org.json.JSONObject;

public abstract class AbstractMetric<T> implements IMetric {

    protected static final String INFOTABLE_VALUE_KEY = "value";
    protected final String key;
    protected final BaseTypes type;

    protected AbstractMetric(String key, BaseTypes constrainedType, boolean validateConstraints) {
        this.key = key;
        this.type = constrainedType;

        // The fields are assigned before this check, but a mismatch still aborts construction with
        // IllegalArgumentException; with validateConstraints false no lookup happens at all.
        if (validateConstraints && !MetricsStateManager.getInstance().checkMetricConstraint(key, constrainedType)) {
            throw new IllegalArgumentException("Metric base type does not match existing metric");
        }
    }

    @Override
    public String key() {
        return key;
    }

    @Override
    public BaseTypes valueType() {
        return type;
    }

    @Override
    public abstract boolean equals(Object o);

    @Override
    public int hashCode() {
        // The hash depends on the key alone, so a subclass's equals must only treat metrics with
        // equal keys as equal.
        return key.hashCode();
    }

    @Override
    public abstract MetricType metricType();

    @Override
    public String toString() {
        // Joins the key, the value type name and the metric type name with "::", so a Gauge keyed
        // "a.b" gives "a.b::<type name>::Gauge".
        return key() + "::" + valueType().name() + "::" + metricType().name();
    }

    protected static IPrimitiveType<?,?> convertValueToPrimitive(Object value, BaseTypes type) throws Exception {
        // A null value maps to the type's default primitive instead of reaching the converter.
        if (value == null) { return BaseTypes.GetDefault(type); }
        return BaseTypes.ConvertToPrimitive(value, type);
    }

    /**
     * Each element becomes one row in a table whose single field is named "value" and has this
     * metric's type; an empty iterable yields the field and no rows.
     */
    protected InfoTablePrimitive toValueInfoTablePrimitive(Iterable<?> values) throws Exception {
        InfoTable table = new InfoTable();
        table.addField(new FieldDefinition(INFOTABLE_VALUE_KEY, valueType()));
        for (Object val : values) {
            ValueCollection row = new ValueCollection(1);
            row.put(INFOTABLE_VALUE_KEY, convertValueToPrimitive(val, valueType()));
            table.addRow(row);
        }
        return new InfoTablePrimitive(table);
    }

    @Override
    public JSONObject toJSON() throws Exception {
        JSONObject root = new JSONObject();
        root.put(VALUE_TYPE, valueType().name());
        root.put(METRIC_TYPE, metricType().name());
        root.put(VALUE, getJSONSerializedValue());
        return root;
    }


    @Override
    public Object getJSONSerializedValue() throws Exception {
        // An empty option array is passed, so the primitive serializes with no extra options.
        SerializationOptions options = new SerializationOptions(new SerializationOption[0]);
        return toPrimitive().toJSON(options);
    }

    protected MetricRegistry getRegistry() {
        return MetricsStateManager.getInstance().getRegistry();
    }

    protected void persistMetric() {
        MetricsPersistenceProcessor.getInstance().queueMetricUpdate(this);
    }

}
