/*
 * Holds configuration tables keyed by name and reads or writes single settings in them, treating
 * row 0 of a table as its settings and falling back to the data shape's field defaults when a
 * table has no rows. getValue, getValueWithDefault and getPrimitive only read. setValue and
 * setValues change row 0 in place and throw when the table, its data or the field is missing. The
 * class also compares two collections table by table and deep-copies them. It can turn them into
 * an InfoTable of name and table, and reads and writes them as XML and JSON, with each table
 * serialized by ConfigurationTable itself.
 */
package com.brilabex.types.collections;

import com.brilabex.diff.Difference;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.ConfigurationTable;
import com.brilabex.types.InfoTable;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A map from table name to ConfigurationTable. The getDifferences below replaces the inherited
 * one, so the collection's own name and description are not compared.
 */
public final class ConfigurationTableCollection extends NamedObjectCollection<ConfigurationTable> implements IDiffableObject
{
    /**
     * Plain map lookup by key, so an unknown name gives null. The key is whatever name the table
     * was put under; fromXML takes it from the element's name attribute, while clone and fromJSON
     * use the table's own getName.
     */
    public ConfigurationTable getConfigurationTable(String tableName)
    {
        return this.get(tableName);
    }
    
    /**
     * Returns null when the table or the field is missing. On a table with no rows, the field's
     * declared default is returned if there is one, else null; otherwise row 0 is read.
     */
    public Object getValue(String tableName, String configurationFieldName)
    {
        InfoTable table = this.getConfigurationTable(tableName);
        if (table == null)
        {
            return null;
        }
        else
        {
            // The data shape decides: a field not declared there gives null, whatever the rows
            // hold.
            if (table.getDataShape().getFieldDefinition(configurationFieldName) == null)
            {
                return null;
            }
            
            // Declared defaults are tested with a null check here, whereas getValueWithDefault
            // asks hasDefaultValue.
            if (table.getRowCount().intValue() <= 0 && table.getDataShape().getFieldDefinition(configurationFieldName).getDefaultValue() != null )
            {
                return table.getDataShape().getFieldDefinition(configurationFieldName).getDefaultValue().getValue();
            }
            else
            {
                // Reached with rows present, or with no rows and no declared default. Only row 0
                // is ever read, even for a table holding several rows (see isMultiRow).
                return table.getRowCount().intValue() > 0 ? table.getRow(0).getValue(configurationFieldName) : null;
            }
        }
    }
    
    /**
     * Like getValue, but the caller's defaultValue replaces every null outcome: a missing table,
     * an undeclared field, or null in row 0. A declared field default wins only when the table has
     * no rows. For example, with rows present and row 0 holding null, defaultValue is returned
     * even if the field declares its own default.
     */
    public Object getValueWithDefault(String tableName, String configurationFieldName, Object defaultValue)
    {
        InfoTable table = this.getConfigurationTable(tableName);
        if (table == null)
        {
            return defaultValue;
        }
        else
        {
            if (table.getDataShape().getFieldDefinition(configurationFieldName)==null)
            {
                //no field, return default
                return defaultValue;
            }
            
            // If the declared default's getValue is null, that null is returned as is;
            // defaultValue does not replace it on this path.
            if (table.getRowCount().intValue() <= 0 && table.getDataShape().getFieldDefinition(configurationFieldName).hasDefaultValue() )
            {
                return table.getDataShape().getFieldDefinition(configurationFieldName).getDefaultValue().getValue();
            }
            else
            {
                Object value = table.getRowCount().intValue() > 0 ? table.getRow(0).getValue(configurationFieldName) : null;
                if (value == null)
                {
                    value =  defaultValue;
                }
                return value;
            }
        }
    }
    
    /**
     * An unknown table counts as single-row, so the answer is FALSE rather than null.
     */
    public Boolean isMultiRow(String tableName)
    {
        ConfigurationTable table = this.getConfigurationTable(tableName);
        return table == null? Boolean.FALSE : table.isMultiRow();
    }
    
    /**
     * Hands back the primitive held in row 0 itself, the same object setValue writes through.
     * Unlike getValue, it neither checks the data shape nor falls back to defaults. It gives null
     * for an empty table or a key absent from the row.
     */
    public IPrimitiveType getPrimitive(String tableName, String configurationFieldName)
    {
        InfoTable table = this.getConfigurationTable(tableName);
        if (table == null)
        {
            return null;
        }
        else
        {
            if (table.getRowCount().intValue() <= 0)
            {
                return null;
            }
            else
            {
                return table.getRow(0).getPrimitive(configurationFieldName);
            }
        }
    }
    
    /**
     * Writes into the primitive already in row 0 rather than putting a new one, so a field can
     * only be set if row 0 already holds a non-null primitive for it.
     */
    public void setValue(String tableName, String configurationFieldName, Object value) throws Exception
    {
        InfoTable table = this.getConfigurationTable(tableName);
        if (table != null)
        {
            if (table.getRowCount().intValue() > 0)
            {
                // A field declared in the shape but absent or null in row 0 also ends in the 'does
                // not have a field' error below.
                IPrimitiveType rawValue = table.getRow(0).getPrimitive(configurationFieldName);
                if (rawValue != null)
                {
                    // The value is converted to the field's declared base type before
                    // rawValue.setValue runs. A conversion that throws therefore leaves the stored
                    // primitive unchanged.
                    rawValue.setValue(BaseTypes.ConvertToPrimitive( value,table.getDataShape().getFieldDefinition(configurationFieldName).getBaseType() ).getValue());
                }
                else
                    throw new Exception("Table [" + tableName + "] does not have a field named [" + configurationFieldName + "]");
            }
            else
                throw new Exception("Table [" + tableName + "] does not have any data");
        }
        else
            throw new Exception("Table [" + tableName + "] does not exist");
    }
    
    
    /**
     * Sets several fields of row 0 of one table, each as setValue does, in map order. A failing
     * field stops the loop and leaves the earlier fields set.
     */
    public void setValues(String tableName, Map<String, Object> values) throws Exception
    {
        for (Map.Entry<String, Object> entry : values.entrySet())
        {
            this.setValue(tableName, entry.getKey(), entry.getValue());
        }
    }
    
    /**
     * Tables only here are REMOVE, tables only in other are ADD, and tables in both are compared
     * in depth (see InfoTable.getDifferences). Anything but a ConfigurationTableCollection gives
     * no differences.
     */
    @Override
    public DifferenceCollection getDifferences(IDiffableObject other)
    {
        // Left empty, with no name or description set, when other is not a
        // ConfigurationTableCollection.
        DifferenceCollection difference = new DifferenceCollection();
        if (other instanceof ConfigurationTableCollection)
        {
            ConfigurationTableCollection otherTables = (ConfigurationTableCollection)other;
            difference.setName("configurationTables");
            difference.setDescription(this.getClass().getSimpleName());
            for (String tableName : this.keySet())
            {
                ConfigurationTable table = this.get(tableName);
                ConfigurationTable otherTable = otherTables.get(tableName);
                if (otherTable == null)
                {
                    difference.add(new Difference(Difference.DiffType.REMOVE, ConfigurationTable.class.getSimpleName(), table));
                }
                else
                {
                    // Tables present on both sides are passed with their key as the name and the
                    // table itself as the reported item.
                    difference.checkCollectionDifference(table, otherTable, tableName, table);
                }
            }
            // This second pass only picks up additions; tables in both were handled above, so none
            // is reported twice.
            for (String tableName : otherTables.keySet())
            {
                if (!this.containsKey(tableName))
                {
                    difference.add(new Difference(Difference.DiffType.ADD, ConfigurationTable.class.getSimpleName(), otherTables.get(tableName)));
                }
            }
        }
        return difference;
    }
    
    /**
     * Each table is replaced by its clone and keyed by its own getName, not by the key it had
     * here. A table stored under a different key, as fromXML can do, therefore moves to its own
     * name in the copy, and tables sharing a name collapse to one.
     */
    @Override
    public ConfigurationTableCollection clone()
    {
    	ConfigurationTableCollection copy = new ConfigurationTableCollection();
    	copy.setName(this.getName());
    	copy.setDescription(this.getDescription());
    	for (ConfigurationTable table : this.values())
    	{
    		copy.put(table.getName(), table.clone());
    	}
    	return copy;
    }
    
    /**
     * Builds one row per table with columns name and configurationData, the table carried whole in
     * an InfoTablePrimitive. Row order follows HashMap iteration, not name order. Any exception
     * while building yields null rather than a partial table.
     */
    public InfoTable toInfoTable()
    {
        try
        {
            InfoTable it = new InfoTable();

            it.addField(new FieldDefinition("name", BaseTypes.STRING));
            it.addField(new FieldDefinition("configurationData", BaseTypes.INFOTABLE));
            
            for (ConfigurationTable infoTable : this.values())
            {
                ValueCollection values = new ValueCollection();

                values.put("name", new StringPrimitive(infoTable.getName()));
                values.put("configurationData", new InfoTablePrimitive(infoTable));

                it.addRow(values);
            }

            return it;
        }
        catch (Exception ex)
        {
            return null;
        }
    }
    
    public static ConfigurationTableCollection fromXML(Element element) throws Exception
    {
        return ConfigurationTableCollection.fromXML(element, new SerializationOptions());
    }

    public static ConfigurationTableCollection fromXML(Element element, SerializationOptions options) throws Exception
    {
        ConfigurationTableCollection configurationData = new ConfigurationTableCollection();
        ConfigurationTable table;
        // Only child elements tagged with the ConfigurationTable relationship name are read.
        ArrayList<Element> alConfigurationTables = XMLUtilities.getChildElementsByTagName(element, RelationshipTypes.BrilabexRelationshipTypes.ConfigurationTable.name());
        for (Element eTable : alConfigurationTables)
        {
            // Tables are keyed by the element's name attribute. A null result from
            // ConfigurationTable.fromXML is skipped, and a repeated name keeps the last table
            // read.
            String tableName = eTable.getAttribute("name");
            table = ConfigurationTable.fromXML(eTable, options);
            if (table != null)
            {
                configurationData.put(tableName, table);
            }
        }

        return configurationData;
    }

    public Element toXML(Document doc, String name) throws Exception
    {
        return this.toXML(doc, name, new SerializationOptions());
    }

    /**
     * Writes one ConfigurationTable child per table under a new element called name, in HashMap
     * iteration order. createElement does not attach the result to doc, so the caller must append
     * it.
     */
    public Element toXML(Document doc, String name, SerializationOptions options) throws Exception
    {
        Element eInfoTables = doc.createElement(name);

        for(ConfigurationTable item:  this.values())
        {
            Element eInfoTable = item.toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.ConfigurationTable.name(), options);
            eInfoTables.appendChild(eInfoTable);
        }

        return eInfoTables;
    }
    
    /**
     * options is not passed on, so reading is the same with or without it.
     */
    public static ConfigurationTableCollection fromJSON(JSONObject jsonObject, SerializationOptions options) throws Exception
    {
        return ConfigurationTableCollection.fromJSON(jsonObject);
    }

    /**
     * Each value of the outer object must itself be a JSON object holding one table, or
     * getJSONObject throws. The outer key is not used; tables are keyed by their own getName. A
     * null input, or an empty object for which getNames returns null, gives an empty collection.
     */
    public static ConfigurationTableCollection fromJSON(JSONObject jsonObject) throws Exception
    {
        ConfigurationTableCollection configurationData = new ConfigurationTableCollection();
        ConfigurationTable table;

        JSONObject jsonTable;

        if (jsonObject != null)
        {
            String[] keyNames = JSONObject.getNames(jsonObject);
            if (keyNames != null)
            {
                for (String key : keyNames)
                {
                    jsonTable = jsonObject.getJSONObject(key);
                    table = ConfigurationTable.fromJSON(jsonTable);
                    if (table != null)
                    {
                        configurationData.put(table.getName(), table);
                    }
                }
            }
        }

        return configurationData;
    }

    /**
     * The options do not change the JSON form of the tables.
     */
    public JSONObject toJSON(SerializationOptions options) throws Exception
    {
        return this.toJSON();
    }

    public JSONObject toJSON() throws Exception
    {
        // The layout fromJSON reads back: each table's JSON under the table's name. Two tables
        // with the same name leave only the later one.
        JSONObject jsonTables = JSONUtilities.createJSON();
        JSONObject jsonTable;

        for (ConfigurationTable table : this.values())
        {
            jsonTable = table.toJSON();
            jsonTables.put(table.getName(), jsonTable);
        }

        return jsonTables;
    }

    /**
     * Same layout as toJSON, but each entry is the table's definition form.
     */
    public JSONObject toJSONDefinition() throws Exception
    {
        JSONObject jsonTables = JSONUtilities.createJSON();
        JSONObject jsonTable;

        for (ConfigurationTable table : this.values())
        {
            jsonTable = table.toJSONDefinition();
            jsonTables.put(table.getName(), jsonTable);
        }

        return jsonTables;
    }

}
