/*
 * Builds InfoTable reports from the utilization subsystem, which is looked up again on each call
 * and may be absent. The first report makes a two-column table of statistic name and numeric
 * value. It fills the table through setCurrentPropertyVTQIndexState, called once for indexed and
 * once for un-indexed property VTQs, which sends a JSON filter on propertyIsIndexed to the
 * subsystem and adds one count row. The second report hands back the subsystem's query statistics
 * table as is.
 */
package com.brilabex.persistence.search2;

import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.system.managers.SubsystemManager;
import com.brilabex.system.subsystems.utilization.UtilizationSubsystem;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.LongPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;

public class ThingModelAndIndexedPropertySearchMetrics {
    /**
     * These names are used both as data shape field names and as row keys in prepareRow, so the
     * two stay in step.
     */
    private static final String STATISTIC_NAME = "Statistic Name";
    private static final String VALUE = "Value";

    public InfoTable reportPropertyVTQIndexingCountStatistics() throws Exception {
        InfoTable metrics = new InfoTable();

        DataShapeDefinition dataShape = new DataShapeDefinition();
        dataShape.addFieldDefinition(new FieldDefinition(STATISTIC_NAME, BaseTypes.STRING));
        dataShape.addFieldDefinition(new FieldDefinition(VALUE, BaseTypes.NUMBER));
        metrics.setDataShape(dataShape);

        // The indexed row is added before the un-indexed one; if the subsystem is absent neither
        // is added and the table has its shape but no rows.
        setCurrentPropertyVTQIndexState(metrics, true, "Current Indexed Property VTQ Count");

        setCurrentPropertyVTQIndexState(metrics, false, "Current Un-Indexed Property VTQ Count");

        return metrics;
    }

    @SuppressWarnings("java:S6539")
    public InfoTable reportModelAndIndexSearchProviderSubStatistics() throws Exception {

        // Stays null when the subsystem is missing or disabled, so callers must handle a null
        // result.
        InfoTable metrics = null;
        Optional<UtilizationSubsystem> utilizationSubsystem = Optional.ofNullable((UtilizationSubsystem) SubsystemManager.getInstance().getEntityDirect(UtilizationSubsystem.getSubsystemName()));
        if (utilizationSubsystem.isPresent() && utilizationSubsystem.get().isEnabled()) {
            metrics = utilizationSubsystem.get().GetQueryStatistics(500.0, "count", false);
        }

        return metrics;
    }

    private void setCurrentPropertyVTQIndexState(InfoTable metrics, boolean indexed, String name) throws Exception {
        Optional<UtilizationSubsystem> utilizationSubsystem = Optional.ofNullable((UtilizationSubsystem) SubsystemManager.getInstance().getEntityDirect(UtilizationSubsystem.getSubsystemName()));
        if (utilizationSubsystem.isPresent()) {
            // The finished parameter for indexed=true is
            // {"filters":{"type":"AND","filters":[{"type":"EQ","fieldName":"propertyIsIndexed","value":true}]}},
            // a single equality test wrapped in an AND group.
            JSONObject filter = new JSONObject()
                    .put("type", "EQ")
                    .put("fieldName", "propertyIsIndexed")
                    .put("value", indexed);

            JSONArray tupleFilterArray = new JSONArray();
            tupleFilterArray.put(filter);

            JSONObject tuplesHolder = new JSONObject();
            tuplesHolder.put("filters", tupleFilterArray);
            tuplesHolder.put("type", "AND");

            JSONObject queryParam = new JSONObject();
            queryParam.put("filters", tuplesHolder);


            // Unlike the other report, this only checks that the subsystem exists, not that it is
            // enabled.
            long count = utilizationSubsystem.get().GetPropertyVTQCount(queryParam);

            ValueCollection row = prepareRow(name, new LongPrimitive(count));
            metrics.addRow(row);
        }
    }

    private ValueCollection prepareRow(String statisticName, IPrimitiveType primitiveValue) {
        ValueCollection row = new ValueCollection();
        row.put(STATISTIC_NAME, new StringPrimitive(statisticName));
        row.put(VALUE, primitiveValue);

        return row;
    }
}
