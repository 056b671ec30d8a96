/*
 * Keeps an entity's configuration tables in line with their definitions. Definitions come from
 * annotations on a class and its superclasses, built through loadTableDefinition, or from an
 * entity's effective definitions. populateConfigurationTableStructure adds missing tables, drops
 * undefined ones and calls reconfigureConfigurationTable, which passes to reconfigureInfoTable to
 * bring fields and row values to the defined data shape. Each syncing method returns true when
 * anything changed, so the caller knows the tables must be saved. Other helpers find key rows,
 * carry values over to a new version of an entity, and check table names for conflicts across
 * entities.
 */
package com.brilabex.common.utils;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.interfaces.IConfigurableObject;
import com.brilabex.entities.RootEntity;
import com.brilabex.metadata.ConfigurationTableDefinition;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinitions;
import com.brilabex.metadata.annotations.BrilabexDataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexFieldDefinition;
import com.brilabex.metadata.annotations.BrilabexSharedConfigurationTableDefinitions;
import com.brilabex.metadata.collections.ConfigurationTableDefinitionCollection;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.ConfigurationTable;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.AspectCollection;
import com.brilabex.types.collections.ConfigurationTableCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.w3c.dom.Document;

/*
 * Miscellaneous utilities
 */
public final class ConfigurationTableUtilities 
{
    /**
     * Loads the regular table definitions from the annotations of clazz and its superclasses, then
     * syncs tables to them; true means the tables changed.
     */
    public static boolean populateConfigurationTableStructure(ConfigurationTableCollection tables,  Class clazz) throws Exception
    {
        return populateConfigurationTableStructure(tables,  loadConfigurationTableDefinitions(clazz));
    }
    
    /**
     * Same as the method above, but reads the shared-table annotations instead of the regular
     * ones.
     */
    public static boolean populateSharedConfigurationTableStructure(ConfigurationTableCollection tables,  Class clazz) throws Exception
    {
        return populateConfigurationTableStructure(tables,  loadSharedConfigurationTableDefinitions(clazz));
    }
    
    /**
     * Starts from an empty collection, so every defined table is created fresh and the JSON shows
     * each annotated table with its default structure and values.
     */
    public JSONObject generateJSONContent(Class clazz) throws Exception
    {
        ConfigurationTableCollection tables = new ConfigurationTableCollection();
        populateConfigurationTableStructure(tables, clazz);
        
        return tables.toJSON();
    }
    
    /**
     * Builds the tables as generateJSONContent does, then puts them under a single root element
     * named after the ConfigurationTables relationship type.
     */
    public Document generateXMLContent(Class clazz) throws Exception
    {
        ConfigurationTableCollection tables = new ConfigurationTableCollection();
        populateConfigurationTableStructure(tables, clazz);
        
        Document doc = XMLUtilities.createDocument();
        doc.appendChild(tables.toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.ConfigurationTables.name()));
        return doc;
    }
    
    /**
     * Syncs tables to definitions in three passes: create missing tables, remove tables with no
     * definition, then reconfigure every defined table and copy its ordinal and description.
     * Creation, removal and any reconfiguring each count as a change, and the result is true if
     * any of them happened.
     */
    public static boolean populateConfigurationTableStructure(ConfigurationTableCollection tables, ConfigurationTableDefinitionCollection definitions) throws Exception {
        boolean needPersistence = false;
        ConfigurationTable configTable;
        
        for(ConfigurationTableDefinition definition : definitions.values()){
            // Only names not yet present are created, from the definition's data shape, multi-row
            // flag and ordinal; an existing table keeps its rows here and is reshaped in the third
            // pass.
            if(tables.getConfigurationTable(definition.getName()) == null){
                configTable = ConfigurationTable.createFromDataShape(definition.getName(), definition.getDataShape(), definition.isMultiRow(), definition.getOrdinal());
                tables.put(configTable.getName(), configTable);
                needPersistence = true;
            }
        }
        
        // Names are gathered first and removed in a second loop so that tables is not changed
        // while its values are being iterated.
        ArrayList<String> tablesToRemove = new ArrayList<String>();
        // remove old tables
        for(ConfigurationTable table : tables.values()){
            // remove table if it's not included in the definitions
            if(definitions.get(table.getName()) == null){
                tablesToRemove.add(table.getName());
            }
        }
        // perform the table removal
        for(String tableToRemove : tablesToRemove){
            tables.remove(tableToRemove);
            needPersistence = true;
        }
        
        // After the first two passes tables holds a table for every definition, so existingTable
        // here is either the one just created or the one kept.
        for(ConfigurationTableDefinition definition : definitions.values()){
            ConfigurationTable existingTable = tables.getConfigurationTable(definition.getName());
            if(reconfigureConfigurationTable(existingTable, definition.getDataShape())){
                needPersistence = true;
            }
            if(definition.getOrdinal() != existingTable.getOrdinal()){
                existingTable.setOrdinal(definition.getOrdinal());
                needPersistence = true;
            }
            if(!definition.getDescription().equals(existingTable.getDescription())){
                existingTable.setDescription(definition.getDescription());
                needPersistence = true;
            }
        }
        
        return needPersistence;
    }
    /**
     * Same as populateConfigurationTableStructure(tables, definitions), but a defined table that
     * the entity does not have yet starts as a copy of the table of that name in tablesToInherit
     * (e.g. its template's and shapes' tables), values included, when there is one. A failure
     * names the entity.
     *
     * @param tablesToInherit Tables to copy from (may be null: nothing is inherited).
     * @return true when the tables changed and should be saved.
     */
    public static boolean populateConfigurationTableStructure(String entityName, RelationshipTypes.BrilabexRelationshipTypes entityType,
            ConfigurationTableCollection tables, ConfigurationTableDefinitionCollection definitions,
            ConfigurationTableCollection tablesToInherit) throws Exception {
        try {
            boolean inherited = false;
            // With a null tablesToInherit this reduces to the two-argument call.
            if (tablesToInherit != null) {
                for (ConfigurationTableDefinition definition : definitions.values()) {
                    ConfigurationTable inheritedTable = tablesToInherit.getConfigurationTable(definition.getName());
                    // Only a defined table missing from tables is copied; an existing table is
                    // never replaced, and inherited tables with no definition are ignored.
                    if (tables.getConfigurationTable(definition.getName()) == null && inheritedTable != null) {
                        // A clone, not the inherited object itself, is stored in this entity's
                        // tables.
                        ConfigurationTable copy = inheritedTable.clone();
                        tables.put(copy.getName(), copy);
                        inherited = true;
                    }
                }
            }
            // The sync call comes first in the OR so it always runs, even when something was
            // already inherited; either kind of change makes the result true.
            return populateConfigurationTableStructure(tables, definitions) || inherited;
        } catch (Exception e) {
            // Any failure is rethrown with the entity type and name added to the message, keeping
            // the original exception as cause.
            throw new Exception("Unable to update the configuration tables of " + entityType + " [" + entityName + "]: " + e.getMessage(), e);
        }
    }

    /**
     * Add missing fields, or convert data types
     * Remove old fields
     * 
     * @param table
     * @param dataShape
     * @return
     * @throws Exception
     */
    public static boolean reconfigureConfigurationTable(ConfigurationTable table, DataShapeDefinition dataShape) throws Exception {
        // A single-row table with no rows gets one empty row, so the row pass of
        // reconfigureInfoTable fills each field of that row with its default value, or with the
        // base-type default when the field is not nullable.
        if(!table.isMultiRow() && table.getRowCount() <= 0){
            table.addRow(new ValueCollection());
        }
        return reconfigureInfoTable(table, dataShape);
    }
    /**
     * Add missing fields, or convert data types
     * Remove old fields
     * 
     * @param table
     * @param dataShape
     * @return
     * @throws Exception
     */
    public static boolean reconfigureInfoTable(InfoTable table, DataShapeDefinition dataShape) throws Exception {
        boolean needPersistence = false;
        
        // A null shape leaves the table as it is and reports no change.
        if(dataShape == null){
            return false;
        }
        
        try{
            // to always make sure all fields are present
            for(FieldDefinition fieldDefinition : dataShape.getFields().values()){
                // First pass: every field of the new shape that the table's shape lacks is added
                // as a clone.
                FieldDefinition existingFieldDefinition = table.getDataShape().getFieldDefinition(fieldDefinition.getName());
                if(existingFieldDefinition == null){
                    table.getDataShape().addFieldDefinition(fieldDefinition.clone());
                    needPersistence = true;
                }
            }
            // Second pass, for each row and each defined field: a missing value is filled from the
            // field's default, else from the base-type default when the field is not nullable; a
            // nullable field with no default stays empty. The continue skips the type check for a
            // value that was just filled.
            for(ValueCollection row : table.getRows()){
                for(FieldDefinition fieldDefinition : dataShape.getFields().values()){
                    IPrimitiveType oldValue = row.get(fieldDefinition.getName());
                    if(oldValue == null){
                        // not in table, add it
                        table.getDataShape().addFieldDefinition(fieldDefinition);
                        // set a default value if we don't allow nulls
                        IPrimitiveType defaultValue = fieldDefinition.getDefaultValue();
                        if(defaultValue != null){
                            row.put(fieldDefinition.getName(), defaultValue);
                        }else if(!fieldDefinition.isNullable()){
                            row.put(fieldDefinition.getName(), BaseTypes.GetDefault(fieldDefinition.getBaseType()));
                        }
                        needPersistence = true;
                        continue;
                    }
                    // already in table, check if we need to convert data types
                    if(oldValue.getBaseType() != BaseTypes.GetDefault(fieldDefinition.getBaseType()).getBaseType()){
                        try{
                            IPrimitiveType convertedValue = BaseTypes.ConvertToPrimitive(oldValue.getValue(), fieldDefinition.getBaseType());
                            // A null conversion result is replaced by the base-type default only
                            // for non-nullable fields; for a nullable field the old value stays in
                            // the row.
                            if(convertedValue != null){
                                row.put(fieldDefinition.getName(), convertedValue);
                            }else if(!fieldDefinition.isNullable()){
                                row.put(fieldDefinition.getName(), BaseTypes.GetDefault(fieldDefinition.getBaseType()));
                            }
                        }catch (Exception ex){
                            // could not convert, so set default value
                            // set a default value if we don't allow nulls
                            IPrimitiveType defaultValue = fieldDefinition.getDefaultValue();
                            // When conversion throws, the fallback differs from a null result: the
                            // field's own default is tried before the base-type default.
                            if(defaultValue != null){
                                row.put(fieldDefinition.getName(), defaultValue);
                            }else if(!fieldDefinition.isNullable()){
                                row.put(fieldDefinition.getName(), BaseTypes.GetDefault(fieldDefinition.getBaseType()));
                            }
                        }
                        needPersistence = true;
                    }            
                }            
            }
            
            // Third pass over the table's current fields: names absent from the new shape are
            // queued for removal, and kept fields take the new base type, aspects and ordinal.
            // Removal waits until after the loop so the field collection is not changed while it
            // is being iterated.
            ArrayList<String> fieldsToRemove = new ArrayList<String>();
            // remove old fields, update changed definitions
            for(FieldDefinition existingDefinition : table.getDataShape().getFields().values()){
                String fieldName = existingDefinition.getName();
                FieldDefinition newDefinition = dataShape.getFieldDefinition(fieldName);
                // remove field if it's not included anymore
                if(newDefinition == null){
                    fieldsToRemove.add(fieldName);
                }else{
                    // definition changed data type
                    if(existingDefinition.getBaseType() != newDefinition.getBaseType()){
                        existingDefinition.setBaseType(newDefinition.getBaseType());
                        needPersistence = true;
                    }
                    if(!existingDefinition.aspectsMatch(newDefinition.getAspects())){
                        existingDefinition.setAspects(newDefinition.getAspects());
                        needPersistence = true;
                    }
                    if(!existingDefinition.getOrdinal().equals(newDefinition.getOrdinal())){
                        existingDefinition.setOrdinal(newDefinition.getOrdinal());
                        needPersistence = true;
                    }
                }
            }
            
            // Each removed field is dropped from the shape and from every row; a failure removing
            // it from one row is ignored, so the remaining rows are still cleared.
            for(String fieldToRemove : fieldsToRemove
                    ){
                table.getDataShape().getFields().remove(fieldToRemove);
                needPersistence = true;
                for(ValueCollection row : table.getRows()){
                    try{
                        row.remove(fieldToRemove);
                    }catch(Exception eatmeow){ /*do nothing */}
                }
            }
            
            // Finally the table's shape is set to the given one, in place of the field definitions
            // adjusted above.
            table.setDataShape(dataShape);
            
        }catch(Exception err){
            throw err;
        }

        return needPersistence;
    }
    
    /**
     * Only multi-row tables have a key. A single-row table gets a plain Exception, and a table
     * with no primary-key field gets an InvalidRequestException with a not-found status. When
     * several fields are flagged, the last one met in the field iteration is returned.
     */
    public static String getKeyField(ConfigurationTable table) throws Exception {
        if(!table.isMultiRow())
            throw new Exception(table.getName() + " is not a multi-row table");
            
        String primaryKeyField = null;
        for(FieldDefinition field : table.getDataShape().getFields().values()){
            if(field.isPrimaryKey()){
                primaryKeyField = field.getName();
            }
        }

        if(primaryKeyField==null)
            throw new InvalidRequestException(table.getName() + " does not have a primary key field assigned", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);

        return primaryKeyField;
    }

    public static int findConfigurationTableRow(ConfigurationTable table, String key) throws Exception{
        
        String primaryKeyField = ConfigurationTableUtilities.getKeyField(table);
        
        int rowNo = 0;
        int nRows = (int)table.getRowCount();
        // Linear scan comparing each row's key value as a string; returns the index of the first
        // match, or -1 when nothing matches or there are no rows. Exceptions from getKeyField pass
        // through, so a single-row table fails rather than returning -1.
        for(rowNo=0;rowNo<nRows;rowNo++){
            ValueCollection row = table.getRow(rowNo);
            String value = row.getStringValue(primaryKeyField);
            if(value.equals(key))
                return rowNo;
        }    
        return -1;
    }    
    
    public static ConfigurationTableDefinitionCollection loadConfigurationTableDefinitions(Class entityClass) throws Exception {
        ConfigurationTableDefinitionCollection definitions = new ConfigurationTableDefinitionCollection();
        Class currentClass = entityClass;
        // Walks from entityClass up through each superclass until getSuperclass returns null,
        // reading only the regular-table annotation on each. Because the walk goes upward and
        // definitions are put by name, for a name annotated on both a class and its superclass the
        // superclass's definition is put last.
        while(currentClass != null){
            BrilabexConfigurationTableDefinitions tableDefinitions = (BrilabexConfigurationTableDefinitions)currentClass.getAnnotation(BrilabexConfigurationTableDefinitions.class);
            if(tableDefinitions != null){
                for(BrilabexConfigurationTableDefinition table : tableDefinitions.tables()) {
                    ConfigurationTableDefinition tableDefinition = loadTableDefinition(table);
                    definitions.put(tableDefinition.getName(), tableDefinition);
                }
            }
            currentClass = currentClass.getSuperclass();
        }
        
        return definitions;
    }
    
    /**
     * The definitions of the class annotations (as loadConfigurationTableDefinitions(Class)) plus
     * the entity's effective definitions (a thing's include its template's and shapes'); for a name
     * defined both ways the class annotation is kept.
     */
    public static ConfigurationTableDefinitionCollection loadConfigurationTableDefinitions(Class entityClass, RootEntity entity) throws Exception {
        ConfigurationTableDefinitionCollection definitions = loadConfigurationTableDefinitions(entityClass);
        // A null entity, or one with no effective definitions, leaves just the class annotations.
        ConfigurationTableDefinitionCollection entityDefinitions = (entity == null) ? null : entity.getEffectiveConfigurationTableDefinitions();
        if (entityDefinitions != null) {
            for (ConfigurationTableDefinition definition : entityDefinitions.values()) {
                if (!definitions.containsKey(definition.getName())) {
                    definitions.put(definition.getName(), definition);
                }
            }
        }
        return definitions;
    }

    public static ConfigurationTableDefinitionCollection loadSharedConfigurationTableDefinitions(Class entityClass) throws Exception {
        ConfigurationTableDefinitionCollection definitions = new ConfigurationTableDefinitionCollection();
        Class currentClass = entityClass;
        // Same upward walk as loadConfigurationTableDefinitions, reading the shared-table
        // annotation instead.
        while(currentClass != null){
            BrilabexSharedConfigurationTableDefinitions tableDefinitions = (BrilabexSharedConfigurationTableDefinitions)currentClass.getAnnotation(BrilabexSharedConfigurationTableDefinitions.class);
            if(tableDefinitions != null){
                for(BrilabexConfigurationTableDefinition table : tableDefinitions.tables()) {
                    ConfigurationTableDefinition tableDefinition = loadTableDefinition(table);
                    definitions.put(tableDefinition.getName(), tableDefinition);
                }
            }
            currentClass = currentClass.getSuperclass();
        }
        
        return definitions;
    }

    /**
     * Carries the configured values of an entity over to a new version of it (e.g. when an
     * extension is upgraded): every table the new version shares by name with the existing one
     * takes the existing rows, brought to the new table's data shape (new fields get their
     * defaults, dropped fields go, types are converted). Tables only in the new version keep their
     * values.
     */
    public static void mergeValues(ConfigurationTableCollection newData, ConfigurationTableCollection existingData) throws Exception {
        // With either collection null, nothing is merged.
        if (newData == null || existingData == null) {
            return;
        }
        for (ConfigurationTable newTable : newData.values()) {
            ConfigurationTable existingTable = existingData.getConfigurationTable(newTable.getName());
            if (existingTable == null) {
                continue;
            }
            // The new shape is cloned before anything else, because the table's shape is about to
            // be replaced by the existing one.
            DataShapeDefinition newShape = newTable.getDataShape().clone();
            newTable.removeAllRows();
            for (ValueCollection row : existingTable.getRows()) {
                newTable.addRow(row.clone());
            }
            // The table first gets the old shape along with the old rows, so
            // reconfigureConfigurationTable can see which fields existed before. It then adds new
            // fields with defaults, converts values whose types changed, removes fields the new
            // shape lacks and finally sets newShape.
            newTable.setDataShape(existingTable.getDataShape().clone());
            reconfigureConfigurationTable(newTable, newShape);
        }
    }

    /**
     * Configuration table names must be unique across the given entities (e.g. a thing, its
     * template and the shapes they implement). The first repeated name throws.
     *
     * @throws InvalidRequestException (not acceptable) naming the table and the entity validated.
     */
    public static void validateNameConflictsInConfigurationTables(String entityName, RelationshipTypes.BrilabexRelationshipTypes type,
            List<IConfigurableObject> entitiesToValidate) throws Exception {
        // A null list passes with no check, and entities whose definitions are null are skipped.
        if (entitiesToValidate == null) {
            return;
        }
        Set<String> names = new HashSet<String>();
        for (IConfigurableObject entity : entitiesToValidate) {
            ConfigurationTableDefinitionCollection definitions = entity.getConfigurationTableDefinitions();
            if (definitions == null) {
                continue;
            }
            for (String name : definitions.keySet()) {
                // Set.add returns false for a name already added from an earlier entity, which
                // raises the not-acceptable error naming that table.
                if (!names.add(name)) {
                    throw new InvalidRequestException(
                            String.format("A Name Conflict Has Been Detected With Configuration Table %s in %s %s", name, type.name(), entityName),
                            String.format("Name \"%s\" already exists ... you must have a unique name for this configuration table", name),
                            RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
                }
            }
        }
    }

    /**
     * Whether the configuration tables allow an import to overwrite an entity that already
     * exists. No configuration table rule stops an import, so the answer is always yes.
     */
    public static boolean checkIfDoImport(String entityName, RootEntity existingEntity, RootEntity importedEntity) {
        return true;
    }

    /**
     * The names of the configuration tables (regular and shared) that the annotations of the class
     * and its superclasses define.
     */
    public static Set<String> loadAnnotatedConfigurationTableNames(Class<?> entityClass) {
        Set<String> names = new HashSet<String>();
        Class<?> currentClass = entityClass;
        // Both annotation kinds are read on each class from entityClass upward; a name defined
        // more than once appears once in the set. A null entityClass, or classes with neither
        // annotation, give an empty set.
        while(currentClass != null){
            BrilabexConfigurationTableDefinitions tableDefinitions = currentClass.getAnnotation(BrilabexConfigurationTableDefinitions.class);
            if(tableDefinitions != null){
                for(BrilabexConfigurationTableDefinition table : tableDefinitions.tables()) {
                    names.add(table.name());
                }
            }
            BrilabexSharedConfigurationTableDefinitions sharedDefinitions = currentClass.getAnnotation(BrilabexSharedConfigurationTableDefinitions.class);
            if(sharedDefinitions != null){
                for(BrilabexConfigurationTableDefinition table : sharedDefinitions.tables()) {
                    names.add(table.name());
                }
            }
            currentClass = currentClass.getSuperclass();
        }
        return names;
    }

    /**
     * Copies the annotation's name, description, category, multi-row flag and ordinal into a new
     * definition. It then builds a data shape with one FieldDefinition per annotated field, whose
     * base type is looked up by name through BaseTypes.valueOf and whose aspects are built from
     * the annotation strings for that base type.
     */
    protected static ConfigurationTableDefinition loadTableDefinition(BrilabexConfigurationTableDefinition table) throws Exception {
        ConfigurationTableDefinition tableDefinition = new ConfigurationTableDefinition();
        
        tableDefinition.setName(table.name());
        tableDefinition.setDescription(table.description());
        tableDefinition.setCategory(table.category());
        tableDefinition.setMultiRow(table.isMultiRow());
        tableDefinition.setOrdinal(table.ordinal());
        
        BrilabexDataShapeDefinition dataShape = table.dataShape();
        DataShapeDefinition tableShape = new DataShapeDefinition();
        for(BrilabexFieldDefinition field : dataShape.fields()) {
            FieldDefinition fieldDefinition = new FieldDefinition(field.name(), field.description(), BaseTypes.valueOf(field.baseType()));
            fieldDefinition.setOrdinal(field.ordinal());
            fieldDefinition.setAspects(AspectCollection.fromArray(field.aspects(), fieldDefinition.getBaseType()));
            tableShape.addFieldDefinition( fieldDefinition );
        }
        tableDefinition.setDataShape(tableShape);
        
        return tableDefinition;
    }
}
