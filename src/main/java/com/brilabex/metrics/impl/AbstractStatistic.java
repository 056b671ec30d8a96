/*
 * Base for histogram-style statistics that report one row of summary numbers. toPrimitive takes a
 * single snapshot and fetches or builds a cached twelve-field data shape for the instance's value
 * and quantile types. It then fills one row: count, min and max use the value type, while mean,
 * standard deviation and percentiles use the quantile type. longPassthrough lets subclasses turn a
 * snapshot's long readings into the declared numeric value type.
 */
package com.brilabex.metrics.impl;

import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metrics.AbstractMetric;
import com.brilabex.metrics.IStatistic;
import com.brilabex.metrics.IStatisticSnapshot;
import com.brilabex.metrics.MetricType;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.InfoTablePrimitive;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AbstractStatistic<V, Q> extends AbstractMetric<V> implements IStatistic<V, Q> {

    /**
     * Shapes are cached per value type and quantile type and shared by every statistic instance.
     * Field names here must stay identical to the row keys used in toPrimitive.
     */
    private static final Map<String, DataShapeDefinition> STATS_DATASHAPES = new ConcurrentHashMap<>();

    /**
     * Type for the mean, stddev and percentile columns, held apart from the value type used for
     * count, min and max.
     */
    private final BaseTypes quantileType;

    protected AbstractStatistic(String key, BaseTypes constraint, BaseTypes quantileType, boolean defaultAggregateSetting) {
        super(key, constraint, defaultAggregateSetting);

        this.quantileType = quantileType;
    }

    @Override
    public BaseTypes quantileType() {
        return this.quantileType;
    }

    @Override
    public MetricType metricType() {
        return MetricType.Statistic;
    }

    @Override
    public IPrimitiveType<?, ?> toPrimitive() throws Exception {
        // Keyed by both type names, e.g. value type LONG with quantile type NUMBER gives
        // "LONG/NUMBER". computeIfAbsent on the concurrent map builds each shape at most once per
        // key, even under parallel calls. The lambda reads this instance's types, which are the
        // ones encoded in the key.
        DataShapeDefinition shape = STATS_DATASHAPES.computeIfAbsent(valueType().name() + "/" + quantileType().name(), key -> {
            DataShapeDefinition newShape = new DataShapeDefinition();
            newShape.addFieldDefinition(new FieldDefinition("count", valueType()));
            newShape.addFieldDefinition(new FieldDefinition("min", valueType()));
            newShape.addFieldDefinition(new FieldDefinition("mean", quantileType()));
            newShape.addFieldDefinition(new FieldDefinition("max", valueType()));
            newShape.addFieldDefinition(new FieldDefinition("stddev", quantileType()));
            newShape.addFieldDefinition(new FieldDefinition("50%", quantileType()));
            newShape.addFieldDefinition(new FieldDefinition("75%", quantileType()));
            newShape.addFieldDefinition(new FieldDefinition("80%", quantileType()));
            newShape.addFieldDefinition(new FieldDefinition("90%", quantileType()));
            newShape.addFieldDefinition(new FieldDefinition("95%", quantileType()));
            newShape.addFieldDefinition(new FieldDefinition("99%", quantileType()));
            newShape.addFieldDefinition(new FieldDefinition("99.9%", quantileType()));
            return newShape;
        });

        // Sized to the shape's twelve fields. The snapshot is taken once so every column describes
        // the same moment rather than readings mixed across updates.
        ValueCollection row = new ValueCollection(shape.getFields().size());
        IStatisticSnapshot<V, Q> snapshot = snapshot();
        // Each row key must match a shape field name, and its conversion type must match that
        // field's type, or the row and the shape disagree.
        row.put("count", BaseTypes.ConvertToPrimitive(snapshot.count(), valueType()));
        row.put("min", BaseTypes.ConvertToPrimitive(snapshot.min(), valueType()));
        row.put("mean", BaseTypes.ConvertToPrimitive(snapshot.mean(), quantileType()));
        row.put("max", BaseTypes.ConvertToPrimitive(snapshot.max(), valueType()));
        row.put("stddev", BaseTypes.ConvertToPrimitive(snapshot.stddev(), quantileType()));
        row.put("50%", BaseTypes.ConvertToPrimitive(snapshot.percentile50(), quantileType()));
        row.put("75%", BaseTypes.ConvertToPrimitive(snapshot.percentile75(), quantileType()));
        row.put("80%", BaseTypes.ConvertToPrimitive(snapshot.percentile80(), quantileType()));
        row.put("90%", BaseTypes.ConvertToPrimitive(snapshot.percentile90(), quantileType()));
        row.put("95%", BaseTypes.ConvertToPrimitive(snapshot.percentile95(), quantileType()));
        row.put("99%", BaseTypes.ConvertToPrimitive(snapshot.percentile99(), quantileType()));
        row.put("99.9%", BaseTypes.ConvertToPrimitive(snapshot.percentile99_9(), quantileType()));

        // The result is a table with exactly one row, wrapped as a primitive.
        InfoTable result = new InfoTable(shape);
        result.addRow(row);

        return new InfoTablePrimitive(result);
    }

    @SuppressWarnings("unchecked")
    protected V longPassthrough(Long input) {
        V value;

        if (input == null) {
            // A null reading yields Integer 0, whatever the type is.
            value = (V) Integer.valueOf(0);
        } else {
            switch (type) {
                case INTEGER:
                    value = (V) Integer.valueOf(input.intValue());
                    break;
                case LONG:
                    value = (V) input;
                    break;
                case NUMBER:
                    value = (V) Double.valueOf(input.doubleValue());
                    break;
                default:
                    throw new UnsupportedOperationException("Numeric type not recognized");
            }
        }
        return value;
    }
}
