package com.brilabex.datashape;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOption;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.diff.Difference;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.things.Thing;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.ConfigurationTable;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.JSONPrimitive;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * This class provides utility methods to handle information within a data shape.
 */
public class DataShapeUtilities {

    /**
     * This method updates an accumulated data shape based on another data shape.
     * All differences are loaded to the accumulated data shape, which is marked to make all removed properties as "deleted".
     *
     * @param accumulatedDataShape
     *            the accumulated data shape definition
     * @param dataShape
     *            the data shape to be accumulated
     *
     * @return if the accumulated data shape was modified
     */
    private static boolean updateAccumulatedDataShape(DataShapeDefinition accumulatedDataShape, DataShapeDefinition dataShape) {
        // New fields are collected first and appended only after the deletion pass, so ordinals
        // are assigned once, after the final count of existing fields is known.
        ArrayList<FieldDefinition> addedFields = new ArrayList<>();
        boolean modified = false;

        for (FieldDefinition field : dataShape.getFields().values()) {
            FieldDefinition existingField = accumulatedDataShape.getFieldDefinition(field.getName());

            if (existingField == null) {
                addedFields.add(field);
            }
            else {
                // A changed base type overwrites the stored one, so the accumulated shape always
                // holds the latest type of each field.
                if (existingField.getBaseType() != field.getBaseType()) {
                    existingField.setBaseType(field.getBaseType());
                    modified = true;
                }

                // A field that reappears is undeleted in place and keeps its original ordinal.
                if (existingField.isDeleted()) {
                    existingField.setDeleted(false);
                    modified = true;
                }
            }
        }

        // If the existing data is not present in the new data shape then mark it as deleted
        for (FieldDefinition field : accumulatedDataShape.getFields().values()) {
            // Fields missing from the new shape are only flagged as deleted, never removed. Their
            // names and ordinals stay in the accumulated shape.
            if (dataShape.getFieldDefinition(field.getName()) == null && !field.isDeleted()) {
                field.setDeleted(true);
                modified = true;
            }
        }

        if (addedFields.size() > 0) {
            modified = true;
            // Continue ordinal from where we left
            int nextOrdinal = accumulatedDataShape.getFields().size();
            for (FieldDefinition field : addedFields) {
                // A clone of the caller's field is added, so the ordinal is set on the clone and
                // not on the field in dataShape.
                FieldDefinition newField = field.clone();
                newField.setOrdinal(nextOrdinal++);
                accumulatedDataShape.addFieldDefinition(newField);
            }
        }

        return modified;
    }

    /**
     * This method updates the configuration of the Thing, adding all modifications from the current data shape.
     * Once a property is deleted, it is preserved in the accumulated data shape setting.
     * If the base type is changed, the new base type is reflected in the accumulated data shape setting.
     *
     * @param thing
     *            the thing whose configuration is updated
     * @param dataShape
     *            the current data shape
     * @param persist
     *            if the thing should be persisted
     *
     * @return the updated data shape
     *
     * @throws Exception
     */
    public static DataShapeDefinition updateAccumulatedDataShape(Thing thing, DataShapeDefinition dataShape, boolean persist) throws Exception {
        JSONObject obj = (JSONObject) thing.getConfigurationData().getValue("Settings",
                "accumulatedDataShape");
        DataShapeDefinition accumulatedDataShape = null;
        boolean modified = false;

        SerializationOptions options = new SerializationOptions(new SerializationOption[0]);

        // An empty JSON object is treated the same as a missing setting, and a fresh accumulated
        // shape is built.
        if (obj != null && obj.keys().hasNext()) {
            // Will use the current data shape as the accumulated data shape is already available
            accumulatedDataShape = DataShapeDefinition.fromJSON(obj, options);
            // And update it to include the new fields
            modified = DataShapeUtilities.updateAccumulatedDataShape(accumulatedDataShape, dataShape);
        }
        else {
            // The Accumulated Data Shape does not exist. Will create one now
            accumulatedDataShape = DataShapeUtilities.getAccumulatedDataShape(dataShape);
            // A freshly built accumulated shape always counts as modified, so it is always written
            // to the configuration.
            modified = true;
        }

        // If the accumulated data shape has been modified, the updated data shape should be saved into the Thing configuration
        if (modified) {
            thing.getConfigurationData().setValue("Settings", "accumulatedDataShape",
                    accumulatedDataShape.toJSON(options));
            // The configuration table is updated in memory whenever something changed. Storage is
            // written only when persist is true.
            if (persist) {
                thing.persistConfigurationTables();
            }
        }

        return accumulatedDataShape;
    }


    /**
     * Transform a regular data shape into an accumulated data shape.
     * To be used when we have no information about an acc data shape.
     *
     * @param dataShape
     *            the source data shape
     *
     * @return the accumulated data shape
     */
    private static DataShapeDefinition getAccumulatedDataShape(DataShapeDefinition dataShape) {
        // Ordinals are renumbered 0..n-1 in getOrderedFields order. For example, three fields with
        // ordinals 2, 5 and 9 become 0, 1 and 2.
        DataShapeDefinition accumulatedDataShape = dataShape.toSimpleDataShape();

        ArrayList<FieldDefinition> currentFields = accumulatedDataShape.getFields().getOrderedFields();

        int ordinal = 0;
        for (FieldDefinition fieldDefinition : currentFields) {
            fieldDefinition.setOrdinal(ordinal++);

        }

        return accumulatedDataShape;
    }


    /**
     * If the destination thing has no accumulated data shape, copy the one of the source thing,
     * reading it as JSON when it is stored as a string. Empty accumulated data shapes are not copied.
     *
     * @param source
     *            the source thing
     * @param dest
     *            the destination thing
     *
     * @throws Exception
     */
    public static void mergeAccumulatedDataShapeConfiguration(Thing source, Thing dest) throws Exception {
        JSONObject destAccDataShape = (JSONObject) dest.getConfigurationData().getValue("Settings",
                "accumulatedDataShape");

        // The destination is filled only when its setting is missing or an empty object, so an
        // existing value is never overwritten.
        if (destAccDataShape == null || !destAccDataShape.keys().hasNext()) {
            IPrimitiveType<?, ?> primitive = source.getConfigurationData().getPrimitive("Settings",
                    "accumulatedDataShape");

            if (primitive != null) {
                JSONObject sourceAccDataShape;
                // The source value may be stored as a STRING holding JSON, which is parsed here.
                // Otherwise the value is cast directly to JSONObject.
                if (primitive.getBaseType().equals(BaseTypes.STRING)) {
                    sourceAccDataShape = JSONUtilities.readJSON(primitive.getStringValue());
                }
                else {
                    sourceAccDataShape = (JSONObject) primitive.getValue();
                }

                // An empty source object is not copied.
                if (sourceAccDataShape != null && sourceAccDataShape.keys().hasNext()) {
                    dest.getConfigurationTable("Settings").addField(new FieldDefinition("accumulatedDataShape",
                            BaseTypes.STRING));
                    dest.getConfigurationTable("Settings").getFirstRow().put("accumulatedDataShape",
                            new JSONPrimitive(sourceAccDataShape));
                }
            }
        }
    }


    /**
     * Start the merging between source and dest data shape configurations.
     *
     * @param sourceConfigTable
     *            the source configuration table
     * @param destConfigTable
     *            the destination configuration table
     *
     * @throws Exception
     */
    public static void mergeAccumulatedDataShapeConfiguration(ConfigurationTable sourceConfigTable, InfoTable destConfigTable)
            throws Exception {
        // This overload checks for the field in the destination data shape rather than for a
        // value. Only row 0 of the source is read.
        if ((destConfigTable.getDataShape().getFieldDefinition("accumulatedDataShape") == null)
                && (sourceConfigTable.getRowCount() > 0)) {

            IPrimitiveType<?, ?> sourceAccDataShapePrimitive = sourceConfigTable.getRow(0).getPrimitive(
                    "accumulatedDataShape");

            if (sourceAccDataShapePrimitive != null) {
                JSONObject sourceAccDataShapeAsJson;
                if (sourceAccDataShapePrimitive.getBaseType().equals(BaseTypes.STRING)) {
                    sourceAccDataShapeAsJson = JSONUtilities.readJSON(sourceAccDataShapePrimitive.getStringValue());
                }
                else {
                    sourceAccDataShapeAsJson = (JSONObject) sourceAccDataShapePrimitive.getValue();
                }

                if (sourceAccDataShapeAsJson != null && sourceAccDataShapeAsJson.keys().hasNext()) {
                    // The destination field reuses the base type the source table declares for
                    // this setting.
                    BaseTypes baseType = sourceConfigTable.getDataShape().getFieldDefinition("accumulatedDataShape").getBaseType();
                    destConfigTable.addField(new FieldDefinition("accumulatedDataShape",
                            baseType));
                    destConfigTable.getFirstRow().put(
                            "accumulatedDataShape",
                            new JSONPrimitive(sourceAccDataShapeAsJson));
                }
            }
        }
    }


    /**
     * Return a copy of the configuration table without the accumulated data shape information.
     *
     * @param table
     *            the local configuration table, with the acc data shape information on it.
     *
     * @return a cleaned clone of the table, or the table itself if it has no accumulated data shape
     * @throws Exception
     */
    public static ConfigurationTable removeAccumulateDataShape(ConfigurationTable table) throws Exception {
        // A null or empty table is returned unchanged.
        if ( table != null && table.getRowCount() != 0 ) {
            ValueCollection firstRow = table.getFirstRow();

            // Copy all table values to a new configuration table, without the acc data shape info.
            if (firstRow.containsKey("accumulatedDataShape")) {
                // The caller's table is left untouched, and only the clone is stripped.
                ConfigurationTable cleanTable = table.clone();
                
                // Both the field definition and the value in the first row are removed. Other rows
                // are not touched.
                cleanTable.RemoveField("accumulatedDataShape");
                firstRow = cleanTable.getFirstRow();
                firstRow.remove("accumulatedDataShape");
                
                return cleanTable;
            }
        }

        return table;
    }


    /**
     * Find and remove the accumulated data shape inside a differences of configuration tables object
     *
     * @param difference
     *            the difference collection
     *
     */
    public static void removeAccumulatedDataShapeDifference(DifferenceCollection difference) {
        // The walk goes through three levels: the top level, configurationTables, then Settings.
        // Only REMOVE differences named accumulatedDataShape are dropped. Removal goes through
        // each Iterator's remove() so the collections can change during the walk.
        Iterator<Difference> allIterator = difference.iterator();

        while (allIterator.hasNext()) {
            Difference allDiff = allIterator.next();
            if (allDiff.getDiffObject() instanceof DifferenceCollection) {
                // The top level is matched by description, while the Settings level below is
                // matched by name.
                if (((DifferenceCollection) allDiff.getDiffObject()).getDescription().equals("configurationTables")) {
                    DifferenceCollection configTablesDifference = (DifferenceCollection) allDiff.getDiffObject();

                    Iterator<Difference> configTablesIterator = configTablesDifference.iterator();

                    while (configTablesIterator.hasNext()) {
                        Difference configTablesDiff = configTablesIterator.next();

                        if (configTablesDiff.getDiffObject() instanceof DifferenceCollection) {
                            if (((DifferenceCollection) configTablesDiff.getDiffObject()).getName().equals("Settings")) {
                                DifferenceCollection settingsDifference = (DifferenceCollection) configTablesDiff
                                        .getDiffObject();

                                Iterator<Difference> settingsIterator = settingsDifference.iterator();
                                while (settingsIterator.hasNext()) {
                                    Difference settingDiff = settingsIterator.next();

                                    if (settingDiff.getDiffType() == Difference.DiffType.REMOVE) {
                                        if (settingDiff.getDiffObject().getName().equals("accumulatedDataShape")) {
                                            settingsIterator.remove();
                                        }
                                    }
                                }

                                // A Settings collection left empty is pruned from
                                // configurationTables.
                                if (settingsDifference.size() == 0) {
                                    configTablesIterator.remove();
                                }
                            }
                        }

                    }

                    // A configurationTables collection left empty is pruned from the top-level
                    // collection.
                    if (configTablesDifference.size() == 0) {
                        allIterator.remove();
                    }
                }
            }
        }
    }

}
