/*
 * Base engine for data-backed things that, besides what BaseEngine holds, keeps the thing's data
 * shape and its fields ordered by ordinal for subclasses to read.
 */
package com.brilabex.persistence.common;

import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.persistence.provider.IDataProvider;
import com.brilabex.persistence.provider.IModelProvider;
import com.brilabex.types.InfoTable;

import java.util.ArrayList;

import org.slf4j.Logger;

public abstract class DataThingEngine<DP extends IDataProvider, MP extends IModelProvider> extends BaseEngine<DP, MP> {

    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(DataThingEngine.class);
    private ArrayList<FieldDefinition> _orderedFields;
    private DataShapeDefinition _dataShape;

    public DataThingEngine(String id, String name, String persistanceProviderName, InfoTable customConfig, DataShapeDefinition dataShape, DataShapeDefinition accumulatedDataShape,
            DP dataProvider, MP modelProvider) {
        super(id, name, persistanceProviderName, customConfig, dataProvider, modelProvider);
        try {
            if (dataShape != null) {
                _dataShape = dataShape;
                // The accumulated shape, when given, decides the field order ahead of the thing's
                // own shape; with a null dataShape both fields stay null even if an accumulated
                // shape is passed.
                if (accumulatedDataShape != null) _orderedFields = accumulatedDataShape.getFields().getOrderedFieldsByOrdinal();
                else _orderedFields = dataShape.getFields().getOrderedFieldsByOrdinal();
            }
        } catch (Exception e) {
            // The failure is logged rather than thrown so the engine is still built; _dataShape
            // may then be set while _orderedFields stays null.
            _logger.error("Failed to load the ordered fields ", e);
        }
    }

    protected ArrayList<FieldDefinition> getOrderedFields() {
        return _orderedFields;
    }

    protected DataShapeDefinition getDataShape() {
        return _dataShape;
    }
}
