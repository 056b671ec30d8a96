package com.brilabex.entities;
import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.interfaces.IConfigurableObject;
import com.brilabex.common.interfaces.INotScriptFriendly;
import com.brilabex.common.utils.ConfigurationTableUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.entities.interfaces.IAvatar;
import com.brilabex.entities.interfaces.IEntityLifeCycleEvent;
import com.brilabex.entities.interfaces.IEventProvider;
import com.brilabex.entities.interfaces.IPropertyProvider;
import com.brilabex.entities.interfaces.ITaggableObject;
import com.brilabex.entities.scan.IDependencyScannableObject;
import com.brilabex.logging.ConfigurationChangeAction;
import com.brilabex.metadata.ConfigurationTableDefinition;
import com.brilabex.metadata.EventDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.IEntityDefinition;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceMapping;
import com.brilabex.metadata.annotations.BrilabexServiceMappings;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.metadata.collections.EventDefinitionCollection;
import com.brilabex.metadata.collections.PropertyDefinitionCollection;
import com.brilabex.persistence.common.PersistableNamedObject;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.permissions.IDesignTimeSecurableEntity;
import com.brilabex.security.permissions.IRunTimeSecurableEntity;
import com.brilabex.security.permissions.IVisibilitySecurableEntity;
import com.brilabex.types.ConfigurationTable;
import com.brilabex.types.IAspectContainer;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.data.sorters.SortCollection;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import java.util.Set;

import org.joda.time.DateTime;

/**
 * Each mapping ties a collection name to the service that lists it. The query and delete services
 * are left empty, so these collections can only be listed.
 */
@BrilabexServiceMappings(mappings = { @BrilabexServiceMapping(name = "ConfigurationChanges", description = "Configuration change history", queryService = "", deleteService = "", listService = "GetConfigurationChangeHistory"),
        @BrilabexServiceMapping(name = "OutgoingDependencies", description = "Outgoing dependencies", queryService = "", deleteService = "", listService = "GetOutgoingDependencies"),
        @BrilabexServiceMapping(name = "OutgoingDependencyNetwork", description = "Outgoing dependency network", queryService = "", deleteService = "", listService = "GetOutgoingDependenciesAsNetwork"),
        @BrilabexServiceMapping(name = "IncomingDependencies", description = "Incoming dependencies", queryService = "", deleteService = "", listService = "GetIncomingDependencies"),
        @BrilabexServiceMapping(name = "IncomingDependencyNetwork", description = "Incoming dependency network", queryService = "", deleteService = "", listService = "GetIncomingDependenciesAsNetwork") })
@BrilabexExtensionApiClass(since = { 6, 6 }, canInstantiate = true)
public abstract class RootEntity extends PersistableNamedObject implements INotScriptFriendly, IEntityDefinition, IConfigurableObject, IDesignTimeSecurableEntity, IRunTimeSecurableEntity, IVisibilitySecurableEntity, IAvatar,
        IAspectContainer, ITaggableObject, IDiffableObject, IEntityLifeCycleEvent, IDependencyScannableObject
{
    @BrilabexExtensionApiMethod(since={6,6})
    @BrilabexServiceDefinition(
            isLocalOnly = true,
            name = "SetMultiRowConfigurationTable",
            description = "Set an entire multi-row configuration table",
            category="Configuration")
    /**
     * Set this configurationTable's rows to match the specified infotable.
     * @param tableName The name of the configurationTable to set the rows on (must be a multi-row table)
     * @param configurationTable InfoTable who's rows should be the rows in the ConfigurationTable
     * @param persistent Persist these changes
     * @throws Exception
     */
    public void SetMultiRowConfigurationTable(
            @BrilabexServiceParameter(name = "tableName", description = "Configuration table name", baseType = "STRING") String tableName,
            @BrilabexServiceParameter(name = "configurationTable", description = "Configuration table content", baseType = "INFOTABLE") InfoTable configurationTable,
            @BrilabexServiceParameter(name = "persistent", description = "Persist these changes", baseType = "BOOLEAN", aspects = { "defaultValue:true" }) Boolean persistent) throws Exception
    {
        // The plain Exceptions here carry no status code, unlike the InvalidRequestException
        // checks that follow.
        if (tableName == null)
            throw new Exception("Invalid Table Name");

        if (configurationTable == null)
            throw new Exception("Invalid Configuration Table Content");

        checkPersistentFlagDeprecation(persistent);

        ConfigurationTable existingTable = getConfigurationData().getConfigurationTable(tableName);
        // The table is looked up before preprocessing, so a missing table is reported before the
        // incoming content is touched.
        if (existingTable == null)
        {
            throw new InvalidRequestException(this.getName() + " does not have a configuration table named [" + tableName + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }

        // Preprocessing runs before the shape check, so the comparison below sees the table as
        // preprocessed rather than as the caller sent it.
        preProcessConfigurationTable(tableName, configurationTable);

        if (!existingTable.getDataShape().matches(configurationTable.getDataShape()))
        {
            throw new InvalidRequestException("The configuration table structure does not match", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }

        // Validation runs after the shape check and before any rows are replaced, so a failure
        // here leaves the existing rows unchanged.
        preValidateConfigurationTable(tableName, configurationTable);

        // Every existing row is replaced, so rows that are absent from configurationTable are
        // dropped.
        existingTable.setRows(configurationTable.getRows());

        if (persistent)
        {
            this.persistConfigurationTables();
        }

        // History is recorded whether or not persistent was true.
        updateEntityModelChangeHistory(ConfigurationChangeAction.MODIFY, "SetMultiRowConfigurationTable", DateTime.now());
    }

    @BrilabexExtensionApiMethod(since={6,6})
    @BrilabexServiceDefinition(
            isLocalOnly = true,
            name = "SetConfigurationTableRows",
            description = "Update/add one or more rows in a multi-row configuration table",
            category="Configuration")
    /**
     * Update or add the specified rows in this configurationTable.
     * @param tableName The name of the configurationTable to set the rows on (must be a multi-row table)
     * @param values Rows values to update or add
     * @param persistent Persist these changes
     * @throws Exception
     */
    public void SetConfigurationTableRows(
            @BrilabexServiceParameter(name = "tableName", description = "Configuration table name", baseType = "STRING") String tableName,
            @BrilabexServiceParameter(name = "values", description = "Configuration table rows to modify", baseType = "INFOTABLE") InfoTable values,
            @BrilabexServiceParameter(name = "persistent", description = "Persist these changes", baseType = "BOOLEAN", aspects = { "defaultValue:true" }) Boolean persistent) throws Exception
    {
        // The table is checked before values, so table errors are reported before a missing values
        // argument.
        ConfigurationTable table = getConfigurationTable(tableName);
        if (!table.isMultiRow())
            throw new InvalidRequestException("Configuration Table [" + tableName + "] is not a multi-row table", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);

        if (values == null)
            throw new Exception("Invalid Configuration Table Content");

        checkPersistentFlagDeprecation(persistent);

        // This is the field used to match incoming rows to existing ones.
        String primaryKeyField = ConfigurationTableUtilities.getKeyField(table);

        // Add or update all of the specified rows
        for (ValueCollection rowValues : values.getRows())
        {
            // Keys are compared as strings, whatever the base type of the key field.
            String key = rowValues.getStringValue(primaryKeyField);
            // A key that is not found is appended, and a key that is found is overwritten in
            // place. If values repeats a key, the first occurrence is appended and later ones
            // overwrite it, so the last one wins. For example, keys A, B, A against an empty table
            // leave two rows, and the A row holds the second A's values.
            int row = ConfigurationTableUtilities.findConfigurationTableRow(table, key);
            if (row < 0)
            {
                table.addRow(rowValues);
            }
            else
            {
                table.setRow(row, rowValues);
            }
        }

        // This save runs after every row has been applied, so a failure partway through the loop
        // skips it.
        persistConfigurationTables();
        updateEntityModelChangeHistory(ConfigurationChangeAction.MODIFY, "SetConfigurationTableRows", DateTime.now());
    }

    @BrilabexExtensionApiMethod(since={6,6})
    @BrilabexServiceDefinition(
            isLocalOnly = true,
            name = "DeleteConfigurationTable",
            description = "Delete an entire configuration table",
            category="Configuration")
    /**
     * @param tableName The name of the configurationTable to delete
     * @param persistent Persist these changes
     * @throws Exception
     */
    public void DeleteConfigurationTable(
            @BrilabexServiceParameter(name = "tableName", description = "Configuration table name", baseType = "STRING") String tableName,
            @BrilabexServiceParameter(name = "persistent", description = "Persist these changes", baseType = "BOOLEAN", aspects = { "defaultValue:true" }) Boolean persistent) throws Exception
    {
        // An empty name is rejected up front with 400 rather than reported as a missing table.
        if (StringUtilities.isNullOrEmpty(tableName))
        {
            throw new InvalidRequestException("Table Name cannot be null or empty", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        }

        checkPersistentFlagDeprecation(persistent);

        // find the table definition in question
        ConfigurationTableDefinition tableToDelete = (ConfigurationTableDefinition)getConfigurationTableDefinitions().get(tableName);
        // Only a table defined directly on this entity can be deleted. Tables that exist only
        // through inheritance or annotations each get their own error below.
        if (tableToDelete == null)
        {
            // Effective definitions include inherited ones, so a hit here means the table was
            // created by another entity.
            tableToDelete = (ConfigurationTableDefinition)getEffectiveConfigurationTableDefinitions().get(tableName);
            if (tableToDelete == null)
            {
                // the annotations are aware of all configuration tables and if the entity is new and has tables defined in annotations we would say the table does not exist
                // at which point we want to check if they are trying to delete a table from the annotations
                Set<String> annotatedConfigTableNames = ConfigurationTableUtilities.loadAnnotatedConfigurationTableNames(this.getClass());
                // This check runs only after both lookups miss. An annotated table that is also in
                // this entity's own definitions is therefore deleted above rather than rejected
                // here.
                if (annotatedConfigTableNames != null && annotatedConfigTableNames.contains(tableName))
                {
                    throw new InvalidRequestException("Cannot delete a table that was created from annotation.", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
                }
                throw new InvalidRequestException("The table [" + tableName + "] does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
            }
            else
            {
                throw new InvalidRequestException("Entity inherited the table [" + tableName + "] from another entity. A configuration table can only be deleted from the entity that created it.",
                        RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
            }
        }

        // remove it from the definitions and from the data
        getConfigurationTableDefinitions().remove(tableName);
        // The data is removed along with the definition, so no rows are left behind for a table
        // that no longer has a definition.
        getConfigurationData().remove(tableName);

        // persist the configuration data
        persistConfigurationTables();

        // The DELETE entry is recorded only after the configuration data has been persisted.
        updateEntityModelChangeHistory(ConfigurationChangeAction.DELETE, "DeleteConfigurationTable", DateTime.now());
    }

    @BrilabexExtensionApiMethod(since={6,6})
    @BrilabexServiceDefinition(
            isLocalOnly = true,
            name = "DeleteConfigurationTableRows",
            description = "Delete one or more rows from a multi-row configuration table",
            category="Configuration")
    /**
     * Remove the specified rows from this configurationTable.
     * @param tableName The name of the configurationTable to set the rows on (must be a multi-row table)
     * @param values Row values to use to match against the primary key of a row
     * @param persistent Persist these changes
     * @throws Exception
     */
    public void DeleteConfigurationTableRows(
            @BrilabexServiceParameter(name = "tableName", description = "Configuration table name", baseType = "STRING") String tableName,
            @BrilabexServiceParameter(name = "values", description = "Configuration table rows to modify", baseType = "INFOTABLE") InfoTable values,
            @BrilabexServiceParameter(name = "persistent", description = "Persist these changes", baseType = "BOOLEAN", aspects = { "defaultValue:true" }) Boolean persistent) throws Exception
    {
        checkPersistentFlagDeprecation(persistent);

        ConfigurationTable table = getConfigurationTable(tableName);
        // A single-row table is rejected with 400 before any row is removed.
        if (!table.isMultiRow())
            throw new InvalidRequestException("Configuration Table [" + tableName + "] is not a multi-row table", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);

        String primaryKeyField = ConfigurationTableUtilities.getKeyField(table);

        // remove all of the specified rows
        for (ValueCollection rowValues : values.getRows())
        {
            String key = rowValues.getStringValue(primaryKeyField);
            // Each key is looked up again after the earlier removals, so shifting row indexes
            // cannot point at the wrong row. If the same key is listed twice, the second pass
            // fails with not found after the first row has been removed.
            int row = ConfigurationTableUtilities.findConfigurationTableRow(table, key);
            if (row < 0)
            {
                throw new InvalidRequestException(this.getName() + " does not have a key of [" + key + " in table [" + tableName + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
            }
            else
            {
                table.RemoveRow(row);
            }
        }

        // This save runs only after every listed key was found and removed.
        persistConfigurationTables();
        updateEntityModelChangeHistory(ConfigurationChangeAction.DELETE, "DeleteConfigurationTableRows", DateTime.now());
    }

    @BrilabexExtensionApiMethod(since={6,6})
    @BrilabexServiceDefinition(
            isLocalOnly = true,
            name = "DeleteAllConfigurationTableRows",
            description = "Delete all rows from a multi-row configuration table",
            category="Configuration")
    /**
     * Remove all of the rows from this multi-row table.
     * @param tableName The name of the configurationTable to set the rows on (must be a multi-row table)
     * @param persistent Persist these changes
     * @throws Exception
     */
    public void DeleteAllConfigurationTableRows(
            @BrilabexServiceParameter(name = "tableName", description = "Configuration table name", baseType = "STRING") String tableName,
            @BrilabexServiceParameter(name = "persistent", description = "Persist these changes", baseType = "BOOLEAN", aspects = { "defaultValue:true" }) Boolean persistent) throws Exception
    {
        checkPersistentFlagDeprecation(persistent);

        ConfigurationTable table = getConfigurationTable(tableName);
        // A single-row table is rejected with 400 before any row is cleared.
        if (!table.isMultiRow())
            throw new InvalidRequestException("Configuration Table [" + tableName + "] is not a multi-row table", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);

        // Only the rows are cleared, and the table and its definition stay.
        table.removeAllRows();
        persistConfigurationTables();
        updateEntityModelChangeHistory(ConfigurationChangeAction.DELETE, "DeleteAllConfigurationTableRows", DateTime.now());
    }


    @BrilabexExtensionApiMethod(since={6,6})
    @BrilabexServiceDefinition(
            isLocalOnly = true,
            name = "SaveConfigurationTables",
            description = "Save any changes to configuration tables",
            category="Configuration")
    /**
     * Persists all configuration data changes made to the current entity to the backing store.
     * @throws Exception
     */
    public void SaveConfigurationTables() throws Exception
    {
        // History records a MODIFY on every call, even when no table changed.
        persistConfigurationTables();
        updateEntityModelChangeHistory(ConfigurationChangeAction.MODIFY, "SaveConfigurationTables", DateTime.now());
    }

    ///////////////////////
    // HELPER METHODS
    //////////////////

    public int findConfigurationTableRow(ConfigurationTable table, String key) throws Exception
    {
        // A single-row table raises a plain Exception with no status code here, unlike the 404
        // raised below for a missing primary key.
        if(!table.isMultiRow())
            throw new Exception(table.getName() + " is not a multi-row table");

        String primaryKeyField = null;
        // If the data shape marks more than one field as primary key, the last one iterated is
        // used.
        for(FieldDefinition field : table.getDataShape().getFields().values())
            if (field.isPrimaryKey())
                primaryKeyField = field.getName();

        if (primaryKeyField == null)
                throw new InvalidRequestException(table.getName() + " does not have a primary key field assigned", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);

        int rowNo = 0;
        int nRows = table.getRowCount();

        // This is a linear scan that returns the first row whose key string equals key exactly,
        // case-sensitive, or -1 when none match. For example, rows keyed x, y, x searched with key
        // x give 0.
        for (rowNo = 0; rowNo < nRows; rowNo++)
        {
            ValueCollection row = table.getRow(rowNo);
            String value = row.getStringValue(primaryKeyField);
            if (value.equals(key))
                return rowNo;
        }

        return -1;
    }

    @BrilabexExtensionApiMethod(since={6,6})
    @BrilabexServiceDefinition(
            isLocalOnly = true,
            name = "GetPropertyDefinitions",
            description = "Get the current property definitions for this thing",
            category="Metadata")
    @BrilabexServiceResult(
            name = "result",
            description = "Property definitions",
            baseType = "INFOTABLE",
            aspects = { "dataShape:PropertyDefinition" })
    public InfoTable GetPropertyDefinitions(
            @BrilabexServiceParameter(
                    name = "category",
                    description = "Category to filter on",
                    baseType = "STRING"
            )String category,
            @BrilabexServiceParameter(
                    name = "type",
                    description = "Type to filter on",
                    baseType = "BASETYPENAME"
            )String type,
            @BrilabexServiceParameter(
                    name = "dataShape",
                    description = "Data shape to filter on if InfoTable base type",
                    baseType = "DATASHAPENAME"
            )String dataShape
    ) throws Exception
    {
        // retrieve property definitions based on filter parameters (must implement IPropertyProvider)
        InfoTable result = InfoTableInstanceFactory.createInfoTableFromTypeWithClone(RelationshipTypes.BrilabexRelationshipTypes.PropertyDefinition);

        // An entity that is not a property provider gets an empty, still-sorted table rather than
        // an error.
        if(this instanceof IPropertyProvider)
        {
            IPropertyProvider provider = (IPropertyProvider) this;
            PropertyDefinitionCollection propertyDefinitions =  provider.getInstancePropertyDefinitions();

            // The column is added before any row is built, and each row gets its matching value
            // through optionallyAddIsExternallyRoutedData.
            optionallyAddIsExternallyRoutedField(result);

            // go through property definitions one at a time
            for (PropertyDefinition propertyDefinition : propertyDefinitions.values())
            {
                // A null or empty filter argument is ignored. Type and category match ignoring
                // case, with type compared to the base type's enum name. dataShape must match
                // exactly.
                boolean include = true;

                // apply type filter
                if (StringUtilities.isNonEmpty(type) && !propertyDefinition.getBaseType().name().equalsIgnoreCase(type))
                    include = false;

                // apply dataShape filter
                if (include && StringUtilities.isNonEmpty(dataShape) && !dataShape.equals(propertyDefinition.getDataShapeName()))
                    include = false;

                // apply category filter
                if (include && StringUtilities.isNonEmpty(category) && !propertyDefinition.getCategory().equalsIgnoreCase(category))
                    include = false;

                if (include)
                {
                    // Create a map of property value pairs and add to result table
                    ValueCollection values = new ValueCollection();
                    values.put("name", new StringPrimitive(propertyDefinition.getName()));
                    values.put("description", new StringPrimitive(propertyDefinition.getDescription()));
                    values.put("baseType", new StringPrimitive(propertyDefinition.getBaseType().name()));
                    values.put("isReadOnly", new BooleanPrimitive(propertyDefinition.isReadOnly()));
                    values.put("isPersistent", new BooleanPrimitive(propertyDefinition.isPersistent()));
                    values.put("isLogged", new BooleanPrimitive(propertyDefinition.isLogged()));
                    values.put("isIndexed", new BooleanPrimitive(propertyDefinition.isIndexed()));
                    optionallyAddIsExternallyRoutedData(values, propertyDefinition);
                    result.addRow(values);
                }
            }
        }

        // Rows are sorted by name, ascending, after filtering, so the output order does not depend
        // on the collection's iteration order.
        SortCollection sorts = new SortCollection();
        sorts.addSort(new GenericSorter("name", true));
        result.sortRows(sorts);
        return result;
    }

    @BrilabexExtensionApiMethod(since={6,6})
    @BrilabexServiceDefinition(
            isLocalOnly = true,
            name = "GetPropertyDefinition",
            description = "Get the current property definitions for this thing",
            category="Metadata")
    @BrilabexServiceResult(
            name = "result",
            description = "Property definition",
            baseType = "INFOTABLE",
            aspects = { "dataShape:PropertyDefinition" })
    public InfoTable GetPropertyDefinition(@BrilabexServiceParameter(name = "name", description = "Name", baseType = "STRING" )
                                                  String name) throws Exception
    {
        // Retrieve property definition based on the name parameter (must implement IPropertyProvider)
        InfoTable result = InfoTableInstanceFactory.createInfoTableFromType(RelationshipTypes.BrilabexRelationshipTypes.PropertyDefinition);
        // Here the column is added before the provider check, so even a non-provider result
        // carries it.
        optionallyAddIsExternallyRoutedField(result);

        // A non-provider returns an empty table, while a provider without the named property
        // raises 404.
        if(this instanceof IPropertyProvider) {
            IPropertyProvider provider = (IPropertyProvider) this;
            PropertyDefinition propertyDefinition = provider.getInstancePropertyDefinition(name);
            if (propertyDefinition != null)
            {
                // Create a map of property value pairs and add to result table
                ValueCollection values = new ValueCollection();
                values.put("name", new StringPrimitive(propertyDefinition.getName()));
                values.put("description", new StringPrimitive(propertyDefinition.getDescription()));
                values.put("baseType", new StringPrimitive(propertyDefinition.getBaseType().name()));
                values.put("isReadOnly", new BooleanPrimitive(propertyDefinition.isReadOnly()));
                values.put("isPersistent", new BooleanPrimitive(propertyDefinition.isPersistent()));
                values.put("isLogged", new BooleanPrimitive(propertyDefinition.isLogged()));
                values.put("isIndexed", new BooleanPrimitive(propertyDefinition.isIndexed()));
                optionallyAddIsExternallyRoutedData(values, propertyDefinition);
                result.addRow(values);
            }
            else
                throw new InvalidRequestException("Property definition [" + name + "] does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }

        return result;
    }

    @BrilabexExtensionApiMethod(since={6,6})
    @BrilabexServiceDefinition(
            isLocalOnly = true,
            name = "GetEventDefinitions",
            description = "Get the current event definitions for this thing",
            category="Metadata")
    @BrilabexServiceResult(
            name = "result",
            description = "Event definitions",
            baseType = "INFOTABLE",
            aspects = { "dataShape:EventDefinition" })
    /**
     * Get a list of event definition, filtered by category and/or dataShape
     */
    public InfoTable GetEventDefinitions(
            @BrilabexServiceParameter(
                    name = "category",
                    description = "Category to filter on",
                    baseType = "STRING"
            )String category,
            @BrilabexServiceParameter(
                    name = "dataShape",
                    description = "Data shape to filter on if InfoTable base type",
                    baseType = "DATASHAPENAME"
            )String dataShape
    ) throws Exception
    {
        // Retrieve event definitions based on filter parameters (must implement IEventProvider)
        InfoTable result = InfoTableInstanceFactory.createInfoTableFromType(RelationshipTypes.BrilabexRelationshipTypes.EventDefinition);

        if(this instanceof IEventProvider)
        {
            IEventProvider provider = (IEventProvider) this;
            EventDefinitionCollection eventDefinitions =  provider.getInstanceEventDefinitions();

            // go through event definitions one at a time
            for (EventDefinition eventDefinition : eventDefinitions.values())
            {
                // Events have no type filter. Only dataShape and category apply, and a null or
                // empty argument means no filter.
                boolean include = true;

                if (include && StringUtilities.isNonEmpty(dataShape) && !dataShape.equals(eventDefinition.getDataShapeName()))
                    include = false;

                // apply category filter
                if (include && StringUtilities.isNonEmpty(category) && !eventDefinition.getCategory().equalsIgnoreCase(category))
                    include = false;

                // Event rows come from the definition's own toValueCollection, unlike property
                // rows, which are built field by field.
                if (include)
                {
                    // Create a map of event value pairs and add to result table
                    result.addRow(eventDefinition.toValueCollection());
                }
            }
        }

        // Event rows are sorted by name, ascending, just like property rows.
        SortCollection sorts = new SortCollection();
        sorts.addSort(new GenericSorter("name", true));
        result.sortRows(sorts);
        return result;
    }

    @BrilabexExtensionApiMethod(since={6,6})
    @BrilabexServiceDefinition(
            isLocalOnly = true,
            name = "GetEventDefinition",
            description = "Get ann event definitions for this thing",
            category="Metadata")
    @BrilabexServiceResult(
            name = "result",
            description = "Event definition",
            baseType = "INFOTABLE",
            aspects = { "dataShape:EventDefinition" })
    public InfoTable GetEventDefinition(@BrilabexServiceParameter(name = "name", description = "Name", baseType = "STRING" )
                                                  String name) throws Exception
    {
        // Retrieve event definition based on the name parameter (must implement IEventProvider)
        InfoTable result = InfoTableInstanceFactory.createInfoTableFromType(RelationshipTypes.BrilabexRelationshipTypes.EventDefinition);

        // A non-provider returns an empty table, while a provider without the named event raises
        // 404.
        if(this instanceof IEventProvider) {
            IEventProvider provider = (IEventProvider) this;
            EventDefinition eventDefinition = provider.getInstanceEventDefinition(name);
            if (eventDefinition != null)
            {
                result.addRow(eventDefinition.toValueCollection());
            }
            else
                throw new InvalidRequestException("Event definition [" + name + "] does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }

        return result;
    }
}
