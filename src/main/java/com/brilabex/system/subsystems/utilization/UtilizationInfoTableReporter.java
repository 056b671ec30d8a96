/*
 * Builds a utilization report table from the current metrics state. report takes a filtered
 * snapshot from MetricsStateManager, creates a table from the "UtilizationStatistics" data shape,
 * and drops the standard deviation and percentile columns when percentiles are turned off. It then
 * adds one row per statistic-type metric, filled from the first row of that statistic's own table
 * form. Timing values are converted from nanoseconds to milliseconds rounded to three decimals,
 * while counts are left unscaled.
 */
package com.brilabex.system.subsystems.utilization;

import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.Reporter;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.metrics.IMetric;
import com.brilabex.metrics.IStatistic;
import com.brilabex.metrics.MetricsStateManager;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.Map;
import java.util.stream.Collectors;

public class UtilizationInfoTableReporter implements Reporter {
    /**
     * Private and throwing, so the class is used through its static report method.
     */
    private UtilizationInfoTableReporter() {
        throw new UnsupportedOperationException("Instance construction of UtilizationInfoTableReporter is not allowed");
    }

    public static InfoTable report(final MetricFilter filter, UtilizationStatistics utilizationStatistics) throws Exception {
        ArgumentValidator.checkNotNull(filter, "filter should not be null");
        ArgumentValidator.checkNotNull(utilizationStatistics, "utilizationStatistics should not be null");

        // The filter picks which registered metrics are considered; the stream below then keeps
        // only those that are IStatistic instances.
        final Map<String, IMetric> snapshot = MetricsStateManager.getInstance().getSnapshot(filter);
        InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape("UtilizationStatistics");
        // Columns are trimmed before any row is added; both this and updateData read the static
        // UtilizationStatistics.getShowPercentiles, not the passed instance, so they agree on the
        // flag.
        updatePercentileDisplayFields(utilizationStatistics, result);
        // Keys come from an existing map, so toMap meets no duplicate keys here.
        Map<String, IMetric> statistics = snapshot.entrySet().stream().
                filter(map -> map.getValue() instanceof IStatistic).
                collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        statistics.forEach((key, statistic) -> {
            try {
                IPrimitiveType<?, ?> converted = statistic.toPrimitive();  // iterating all registered metrics create InfoTable data from metrics.
                // A statistic whose toPrimitive returns null contributes no row.
                if (converted != null) {
                    updateData(utilizationStatistics, result, key, converted);
                }
            } catch (Exception e) {
                // Checked exceptions cannot leave the forEach lambda, so they are wrapped; the
                // first failure aborts the whole report and names the statistic key.
                throw new RuntimeException("Could not serialize statistic " + key, e);
            }
        });
        return result;
    }

    private static void updateData(UtilizationStatistics utilizationStatistics, InfoTable result, String statisticName,
                                   IPrimitiveType<?, ?> converted) throws Exception {
        ValueCollection statisticRow = new ValueCollection(12);
        statisticRow.put(UtilizationStatisticsFieldNames.STATISTIC_NAME.getFieldName(), new StringPrimitive(statisticName));
        // A statistic's primitive form is taken to be an InfoTablePrimitive; any other type fails
        // this cast and is wrapped by report. Only its first row is read, using keys such as min,
        // max, mean, count, stddev and percentile labels like 99.9%.
        InfoTablePrimitive it = (InfoTablePrimitive) converted;
        ValueCollection firstRow = it.getValue().getFirstRow();
        statisticRow.put(UtilizationStatisticsFieldNames.MIN_TIME.getFieldName(), nsToMs(BaseTypes.ConvertToPrimitive(firstRow.getValue("min"), BaseTypes.NUMBER)));
        statisticRow.put(UtilizationStatisticsFieldNames.MAX_TIME.getFieldName(), nsToMs(BaseTypes.ConvertToPrimitive(firstRow.getValue("max"), BaseTypes.NUMBER)));
        statisticRow.put(UtilizationStatisticsFieldNames.MEAN_TIME.getFieldName(), nsToMs(BaseTypes.ConvertToPrimitive(firstRow.getValue("mean"), BaseTypes.NUMBER)));
        // Count is a tally rather than a time, so it is converted to LONG and not passed through
        // nsToMs.
        statisticRow.put(UtilizationStatisticsFieldNames.COUNT.getFieldName(), BaseTypes.ConvertToPrimitive(firstRow.getValue("count"), BaseTypes.LONG));

        // Kept in step with the column removal in updatePercentileDisplayFields, so these keys are
        // written only when the columns exist.
        if (UtilizationStatistics.getShowPercentiles()) {
            statisticRow.put(UtilizationStatisticsFieldNames.STDDEV.getFieldName(), nsToMs(BaseTypes.ConvertToPrimitive(firstRow.getValue("stddev"), BaseTypes.NUMBER)));
            statisticRow.put(UtilizationStatisticsFieldNames.PERCENTILE_999.getFieldName(), nsToMs(BaseTypes.ConvertToPrimitive(firstRow.getValue("99.9%"), BaseTypes.NUMBER)));
            statisticRow.put(UtilizationStatisticsFieldNames.PERCENTILE_99.getFieldName(), nsToMs(BaseTypes.ConvertToPrimitive(firstRow.getValue("99%"), BaseTypes.NUMBER)));
            statisticRow.put(UtilizationStatisticsFieldNames.PERCENTILE_95.getFieldName(), nsToMs(BaseTypes.ConvertToPrimitive(firstRow.getValue("95%"), BaseTypes.NUMBER)));
            statisticRow.put(UtilizationStatisticsFieldNames.PERCENTILE_90.getFieldName(), nsToMs(BaseTypes.ConvertToPrimitive(firstRow.getValue("90%"), BaseTypes.NUMBER)));
            statisticRow.put(UtilizationStatisticsFieldNames.PERCENTILE_80.getFieldName(), nsToMs(BaseTypes.ConvertToPrimitive(firstRow.getValue("80%"), BaseTypes.NUMBER)));
            statisticRow.put(UtilizationStatisticsFieldNames.PERCENTILE_75.getFieldName(), nsToMs(BaseTypes.ConvertToPrimitive(firstRow.getValue("75%"), BaseTypes.NUMBER)));
            statisticRow.put(UtilizationStatisticsFieldNames.PERCENTILE_50.getFieldName(), nsToMs(BaseTypes.ConvertToPrimitive(firstRow.getValue("50%"), BaseTypes.NUMBER)));
        }
        result.addRow(statisticRow);
    }

    private static void updatePercentileDisplayFields(UtilizationStatistics utilizationStatistics, InfoTable result) throws Exception {
        if (!UtilizationStatistics.getShowPercentiles()) {
            result.RemoveField(UtilizationStatisticsFieldNames.STDDEV.getFieldName());
            result.RemoveField(UtilizationStatisticsFieldNames.PERCENTILE_999.getFieldName());
            result.RemoveField(UtilizationStatisticsFieldNames.PERCENTILE_99.getFieldName());
            result.RemoveField(UtilizationStatisticsFieldNames.PERCENTILE_95.getFieldName());
            result.RemoveField(UtilizationStatisticsFieldNames.PERCENTILE_90.getFieldName());
            result.RemoveField(UtilizationStatisticsFieldNames.PERCENTILE_80.getFieldName());
            result.RemoveField(UtilizationStatisticsFieldNames.PERCENTILE_75.getFieldName());
            result.RemoveField(UtilizationStatisticsFieldNames.PERCENTILE_50.getFieldName());
        }
    }

    private static IPrimitiveType<?, ?> nsToMs(IPrimitiveType<?, ?> primitiveType) {
        // Converts a nanosecond value to milliseconds, rounded to three decimal places
        Double factor = Math.pow(10, 3);
        NumberPrimitive numberPrimitiveNs = (NumberPrimitive) primitiveType;
        // Example: 1234567 ns divided by one million gives 1.234567 ms; times 1000 is 1234.567,
        // Math.round gives 1235, and dividing back yields 1.235. The input must already be a
        // NumberPrimitive, which callers ensure by converting to NUMBER first.
        Double ms = numberPrimitiveNs.getValue() / 1000000;
        Double roundedMs = Math.round(ms * factor) / factor;
        NumberPrimitive numberPrimitiveMs = new NumberPrimitive();
        numberPrimitiveMs.setValue(roundedMs);
        return (IPrimitiveType<?, ?>) numberPrimitiveMs;
    }

    /**
     * Empty because the reporter holds no fields or resources to release.
     */
    public void close() {
    }
}
