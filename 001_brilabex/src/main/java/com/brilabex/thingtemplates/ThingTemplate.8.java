package com.brilabex.thingtemplates;
import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.ConfigurationTableUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.ServiceProviderEntity;
import com.brilabex.entities.annotations.ModelProperty;
import com.brilabex.entities.interfaces.IAlertProvider;
import com.brilabex.entities.interfaces.IEventMetadataProvider;
import com.brilabex.entities.interfaces.IServiceMetadataProvider;
import com.brilabex.entities.interfaces.IShapeProvider;
import com.brilabex.interfaces.IHierarchicalEntity;
import com.brilabex.interfaces.IImplementableEntity;
import com.brilabex.metadata.EventDefinition;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.ThingShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.metadata.collections.EventDefinitionCollection;
import com.brilabex.metadata.collections.PropertyDefinitionCollection;
import com.brilabex.metadata.collections.ServiceDefinitionCollection;
import com.brilabex.persistence.provider.IThingTemplateModelProvider;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.permissions.IInstanceSecurable;
import com.brilabex.security.permissions.IRunTimeSecurable;
import com.brilabex.system.managers.ThingTemplateManager;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.thingshape.ThingShape;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.ConfigurationTable;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ConfigurationTableCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.data.sorters.SortCollection;
import com.brilabex.types.primitives.ImagePrimitive;
import org.joda.time.DateTime;

/**
 * Thing template entity. Home mashup, avatar and service definition lookups fall back to the base
 * thing template chain when this template has no value of its own.
 */
@BrilabexExtensionApiClass(since = {6, 6}, canInstantiate = true)
public class ThingTemplate extends ServiceProviderEntity implements
        IRunTimeSecurable, IInstanceSecurable, IImplementableEntity, IEventMetadataProvider,
        IServiceMetadataProvider, IShapeProvider, IAlertProvider, IHierarchicalEntity
{

    // Stored as JSON in the model. May stay null until a write path calls
    // getSharedConfigurationData, so the read helpers below check for null.
    @ModelProperty(key = "sharedConfigurationTables", dbtype = BaseTypes.JSON)
    private ConfigurationTableCollection _sharedConfigurationTables;

    @Override
    @BrilabexExtensionApiMethod(since = {6, 6})
    @BrilabexServiceDefinition(
            name = "GetHomeMashup",
            description = "Get home mashup",
            category = "Mashups"
    )
    @BrilabexServiceResult(
            name = "HomeMashup",
            description = "Home mashup",
            baseType = "MASHUPNAME"
    )
    public String GetHomeMashup()
    {
        // An empty or null home mashup means "not set here", so the base template is asked next.
        String homeMashup = getHomeMashup();
        if (StringUtilities.isNullOrEmpty(homeMashup)) {
            // Look at the base thing template
            ThingTemplate parentThingTemplate = this.getBaseThingTemplate();
            // The chain ends at a template with no base. There the result is an empty string,
            // never null.
            if (parentThingTemplate != null) {
                return parentThingTemplate.GetHomeMashup();
            } else {
                return "";
            }
        }
        return homeMashup;
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    @BrilabexServiceDefinition(
            name = "GetEffectiveThingPackageName",
            description = "Get effective thing package",
            category = "Metadata"
    )
    @BrilabexServiceResult(
            name = "name",
            description = "Effective thing package name",
            baseType = "STRING"
    )
    public String GetEffectiveThingPackageName() {
        return this.getEffectiveThingPackageName();
    }

    @Override
    @BrilabexExtensionApiMethod(since = {6, 6})
    @BrilabexServiceDefinition(
            name = "GetAvatar",
            description = "Get avatar image",
            category = "Avatar"
    )
    @BrilabexServiceResult(
            name = "Avatar",
            description = "Entity avatar",
            baseType = "IMAGE"
    )
    public ImagePrimitive GetAvatar() throws Exception {
        // An empty avatar byte array means "no avatar of its own", so the base template is tried
        // next.
        byte[] content = getAvatarContent();
        if (content.length == 0) {
            // Look at the base thing template
            ThingTemplate parentThingTemplate = this.getBaseThingTemplate();
            if (parentThingTemplate != null) {
                return parentThingTemplate.GetAvatar();
            } else {
                // At the root of the chain, the manager's avatar content is used as the default
                // image.
                return new ImagePrimitive(ThingTemplateManager.getInstance().getAvatarContent());
            }
        }
        return new ImagePrimitive(content);
    }

    @Override
    public DateTime GetAvatarDate() throws Exception {
        byte[] content = getAvatarContent();
        // Same fallback rule as GetAvatar, so the date reported matches the template whose avatar
        // is returned.
        if (content.length == 0) {
            // Look at the base thing template
            ThingTemplate parentThingTemplate = this.getBaseThingTemplate();
            if (parentThingTemplate != null) {
                return parentThingTemplate.GetAvatarDate();
            } else {
                // At the root of the chain with no avatar, the date is epoch millisecond 0 rather
                // than null.
                return new DateTime(0L);
            }
        }
        // A template's own avatar has no separate timestamp, so the template's last modified date
        // stands in.
        return getLastModifiedDate();
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    @BrilabexServiceDefinition(
            name = "GetInstancePropertyDefinitions",
            description = "Get the current property definitions for this thing",
            category = "Metadata"
    )
    @BrilabexServiceResult(
            name = "result",
            description = "Property values",
            baseType = "INFOTABLE",
            aspects = { "dataShape:PropertyDefinition" }
    )
    public InfoTable GetInstancePropertyDefinitions(
            @BrilabexServiceParameter(
                    name = "type",
                    description = "Type to filter on",
                    baseType = "STRING"
            ) String type
    ) throws Exception {
        InfoTable result = InfoTableInstanceFactory.createInfoTableFromType(
                RelationshipTypes.BrilabexRelationshipTypes.PropertyDefinition);

        // Definitions come from the instance metadata, not only from this template's own
        // declarations.
        ThingShapeDefinition netShape = getInstanceMetadata();
        PropertyDefinitionCollection propertyDefinitions = netShape.getPropertyDefinitions();

        for (PropertyDefinition propertyDefinition : propertyDefinitions.values()) {
            // A null or empty filter returns every property.
            if (StringUtilities.isNullOrEmpty(type)) {
                result.addRow(propertyDefinition.toValueCollection());
            } else if (propertyDefinition.getBaseType().name().equalsIgnoreCase(type)) {
                result.addRow(propertyDefinition.toValueCollection());
            }
        }

        // Rows are sorted by name ascending, so output order does not depend on the collection's
        // iteration order.
        SortCollection sorts = new SortCollection();
        sorts.addSort(new GenericSorter("name", true));
        result.sortRows(sorts);

        return result;
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    @BrilabexServiceDefinition(
            name = "GetInstanceEventDefinitions",
            description = "Get the current event definitions for this thing",
            category = "Metadata"
    )
    @BrilabexServiceResult(
            name = "result",
            description = "Event definitions",
            baseType = "INFOTABLE",
            aspects = { "dataShape:EventDefinition" }
    )
    public InfoTable GetInstanceEventDefinitions() throws Exception {
        InfoTable result = InfoTableInstanceFactory.createInfoTableFromType(
                RelationshipTypes.BrilabexRelationshipTypes.EventDefinition);

        ThingShapeDefinition netShape = getInstanceMetadata();
        EventDefinitionCollection eventDefinitions = netShape.getEventDefinitions();

        // No filter here: every event definition is returned, sorted by name as in the property
        // version.
        for (EventDefinition eventDefinition : eventDefinitions.values()) {
            result.addRow(eventDefinition.toValueCollection());
        }

        SortCollection sorts = new SortCollection();
        sorts.addSort(new GenericSorter("name", true));
        result.sortRows(sorts);

        return result;
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    @BrilabexServiceDefinition(
            name = "GetInstanceServiceDefinitions",
            description = "Get the current service definitions for this thing",
            category = "Metadata"
    )
    @BrilabexServiceResult(
            name = "result",
            description = "Service definitions",
            baseType = "INFOTABLE",
            aspects = { "dataShape:ServiceDefinition" }
    )
    public InfoTable GetInstanceServiceDefinitions() throws Exception {
        InfoTable result = InfoTableInstanceFactory.createInfoTableFromType(
                RelationshipTypes.BrilabexRelationshipTypes.ServiceDefinition);

        ThingShapeDefinition netShape = getInstanceMetadata();
        ServiceDefinitionCollection serviceDefinitions = netShape.getServiceDefinitions();

        // Every service definition is returned, sorted by name.
        for (ServiceDefinition serviceDefinition : serviceDefinitions.values()) {
            result.addRow(serviceDefinition.toValueCollection());
        }

        SortCollection sorts = new SortCollection();
        sorts.addSort(new GenericSorter("name", true));
        result.sortRows(sorts);

        return result;
    }

    public ConfigurationTableCollection getSharedConfigurationData() {
        // Lazily creates an empty collection on first access. The second check inside the lock
        // keeps a thread that waited on the lock from replacing a collection another thread just
        // created.
        if (_sharedConfigurationTables == null) {
            synchronized (this) {
                if (_sharedConfigurationTables == null) {
                    _sharedConfigurationTables = new ConfigurationTableCollection();
                }
            }
        }
        return _sharedConfigurationTables;
    }

    // Accepts null. The typed getters then return null, and the next call to
    // getSharedConfigurationData creates a fresh empty collection.
    public void setSharedConfigurationData(ConfigurationTableCollection configuration) {
        _sharedConfigurationTables = configuration;
    }

    public ConfigurationTable getSharedConfigurationTable(String table) throws Exception {
        ConfigurationTable it = getSharedConfigurationData().getConfigurationTable(table);
        if (it == null) {
            throw new InvalidRequestException(this.getName() +
                    " does not have a shared configuration table named [" + table + "]",
                    RESTAPIConstants.StatusCode.STATUS_NOT_FOUND
            );
        }
        return it;
    }

    // Read-only getters never create the collection. A template with no shared tables yields null.
    public Object getSharedConfigurationSetting(String table, String property) {
        return _sharedConfigurationTables == null ? null :
                _sharedConfigurationTables.getValue(table, property);
    }

    public String getSharedStringConfigurationSetting(String table, String property) {
        return _sharedConfigurationTables == null ? null :
                (String)_sharedConfigurationTables.getValue(table, property);
    }

    // Numbers are held as Double. intValue truncates toward zero, so 3.9 gives 3 and -3.9 gives
    // -3.
    public Integer getSharedIntegerConfigurationSetting(String table, String property) {
        return _sharedConfigurationTables == null ? null :
                ((Double)_sharedConfigurationTables.getValue(table, property)).intValue();
    }

    public Double getSharedNumberConfigurationSetting(String table, String property) {
        return _sharedConfigurationTables == null ? null :
                (Double)_sharedConfigurationTables.getValue(table, property);
    }

    public Boolean getSharedBooleanConfigurationSetting(String table, String property) {
        return _sharedConfigurationTables == null ? null :
                (Boolean)_sharedConfigurationTables.getValue(table, property);
    }

    public void setSharedConfigurationSetting(
            String table, String property, Object value
    ) throws Exception {
        // Writes go through getSharedConfigurationData, so the first setting written creates the
        // collection.
        getSharedConfigurationData().setValue(table, property, value);
    }

    public void setSharedStringConfigurationSetting(
            String table, String property, String value
    ) throws Exception {
        getSharedConfigurationData().setValue(table, property, value);
    }

    public void setSharedNumberConfigurationSetting(
            String table, String property, Double value
    ) throws Exception {
        getSharedConfigurationData().setValue(table, property, value);
    }

    public void setSharedBooleanConfigurationSetting(
            String table, String property, Boolean value
    ) throws Exception {
        getSharedConfigurationData().setValue(table, property, value);
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    @BrilabexServiceDefinition(
            name = "GetSharedConfigurationTable",
            description = "Get a specific shared configuration table as an InfoTable",
            category = "Configuration"
    )
    @BrilabexServiceResult(
            name = "table",
            description = "table",
            baseType = "INFOTABLE"
    )
    public InfoTable GetSharedConfigurationTable(
            @BrilabexServiceParameter(
                    name = "tableName",
                    description = "Configuration table name",
                    baseType = "STRING"
            ) String tableName
    ) throws Exception {
        // An unknown table name gives a not-found error, not a null result.
        return getSharedConfigurationTable(tableName);
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    @BrilabexServiceDefinition(
            name = "GetSharedConfigurationTableRow",
            description = "Get a specific shared configuration table row as an InfoTable",
            category = "Configuration"
    )
    @BrilabexServiceResult(
            name = "table",
            description = "table",
            baseType = "INFOTABLE"
    )
    public InfoTable GetSharedConfigurationTableRow(
            @BrilabexServiceParameter(
                    name = "tableName",
                    description = "Configuration table name",
                    baseType = "STRING"
            ) String tableName,
            @BrilabexServiceParameter(
                    name = "key",
                    description = "Row key value",
                    baseType = "STRING"
            ) String key
    ) throws Exception {
        ConfigurationTable table = getSharedConfigurationTable(tableName);
        // A negative index means no row has that key.
        int row = ConfigurationTableUtilities.findConfigurationTableRow(table, key);
        if (row < 0) {
            throw new InvalidRequestException(this.getName() + " does not have a key of [" +
                    key + " in table [" + tableName + "]",
                    RESTAPIConstants.StatusCode.STATUS_NOT_FOUND
            );
        }
        // Only the matching row is returned, as its own InfoTable.
        return table.CopyValues(row);
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    @BrilabexServiceDefinition(
            name = "IsSharedMultiRowTable",
            description = "Check if a shared configuration table is a multi-row table",
            category = "Configuration"
    )
    @BrilabexServiceResult(
            name = "result",
            description = "Flag if table is multi-row or not",
            baseType = "BOOLEAN"
    )
    public Boolean IsSharedMultiRowTable(
            @BrilabexServiceParameter(
                    name = "tableName",
                    description = "Configuration table name",
                    baseType = "STRING"
            ) String tableName
    ) throws Exception {
        return getSharedConfigurationTable(tableName).isMultiRow();
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    @BrilabexServiceDefinition(
            name = "SetSharedConfigurationTable",
            description = "Set an entire shared configuration table",
            category = "Configuration"
    )
    public void SetSharedConfigurationTable(
            @BrilabexServiceParameter(
                    name = "tableName",
                    description = "Configuration table name",
                    baseType = "STRING"
            ) String tableName,
            @BrilabexServiceParameter(
                    name = "configurationTable",
                    description = "Configuration table content",
                    baseType = "INFOTABLE"
            ) InfoTable configurationTable,
            @BrilabexServiceParameter(
                    name = "persistent",
                    description = "Persist these changes",
                    baseType = "BOOLEAN",
                    aspects = { "defaultValue:false" }
            ) Boolean persistent
    ) throws Exception {
        // All checks run before any change, so a rejected call leaves the existing table
        // untouched.
        if (tableName == null) {
            throw new Exception("Invalid Table Name");
        }

        if (configurationTable == null) {
            throw new Exception("Invalid Configuration Table Content");
        }

        // A single-row table accepts zero or one row. Two or more are rejected before the table is
        // looked up.
        if (configurationTable.getRows().size() > 1) {
            throw new Exception("Multiple rows not permitted in this configuration table");
        }

        ConfigurationTable existingTable =
                getSharedConfigurationData().getConfigurationTable(tableName);
        if (existingTable == null) {
            throw new InvalidRequestException(this.getName() +
                " does not have a shared configuration table named [" + tableName + "]",
                RESTAPIConstants.StatusCode.STATUS_NOT_FOUND
            );
        }

        // The incoming data shape must match the existing table's. A table cannot be reshaped
        // through this service.
        if (!existingTable.getDataShape().matches(configurationTable.getDataShape())) {
            throw new InvalidRequestException("The shared configuration table structure does " +
                    "not match", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }

        // The rows are replaced wholesale. Without persistent set, the change lives only in memory
        // until some later call persists it.
        existingTable.setRows(configurationTable.getRows());
        if (persistent) {
            persistSharedConfigurationTables();
        }
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    @BrilabexServiceDefinition(
            name = "SetSharedMultiRowConfigurationTable",
            description = "Set an entire shared multi-row configuration table",
            category = "Configuration"
    )
    public void SetSharedMultiRowConfigurationTable(
            @BrilabexServiceParameter(
                    name = "tableName",
                    description = "Configuration table name",
                    baseType = "STRING"
            ) String tableName,
            @BrilabexServiceParameter(
                    name = "configurationTable",
                    description = "Configuration table content",
                    baseType = "INFOTABLE"
            ) InfoTable configurationTable,
            @BrilabexServiceParameter(
                    name = "persistent",
                    description = "Persist these changes",
                    baseType = "BOOLEAN",
                    aspects = { "defaultValue:false" }
            ) Boolean persistent
    ) throws Exception {
        // Same flow as SetSharedConfigurationTable, but no row-count limit is applied here.
        if (tableName == null) {
            throw new Exception("Invalid Table Name");
        }

        if (configurationTable == null) {
            throw new Exception("Invalid Configuration Table Content");
        }

        ConfigurationTable existingTable =
                getSharedConfigurationData().getConfigurationTable(tableName);
        if (existingTable == null) {
            throw new InvalidRequestException(this.getName() +
                " does not have a shared configuration table named [" + tableName + "]",
                RESTAPIConstants.StatusCode.STATUS_NOT_FOUND
            );
        }

        if (!existingTable.getDataShape().matches(configurationTable.getDataShape())) {
            throw new InvalidRequestException("The shared configuration table structure does " +
                    "not match", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }

        // All existing rows are replaced by the incoming set, including when it has zero rows.
        existingTable.setRows(configurationTable.getRows());
        if (persistent) {
            persistSharedConfigurationTables();
        }
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    @BrilabexServiceDefinition(
            name = "SetSharedConfigurationTableRows",
            description = "Update/add one or more rows in a shared multi-row configuration table",
            category = "Configuration"
    )
    public void SetSharedConfigurationTableRows(
            @BrilabexServiceParameter(
                    name = "tableName",
                    description = "Configuration table name",
                    baseType = "STRING"
            ) String tableName,
            @BrilabexServiceParameter(
                    name = "values",
                    description = "Configuration table rows to modify",
                    baseType = "INFOTABLE"
            ) InfoTable values,
            @BrilabexServiceParameter(
                    name = "persistent",
                    description = "Persist these changes",
                    baseType = "BOOLEAN",
                    aspects = { "defaultValue:false" }
            ) Boolean persistent
    ) throws Exception {
        // The table lookup comes first, so a missing table is reported before a null values
        // argument.
        ConfigurationTable table = getSharedConfigurationTable(tableName);
        if (!table.isMultiRow()) {
            throw new InvalidRequestException("Configuration Table [" + tableName +
                    "] is not a multi-row table",
                    RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST
            );
        }

        if (values == null) {
            throw new Exception("Invalid Configuration Table Content");
        }
        // Each incoming row is matched on the table's key field. Existing keys are updated in
        // place and new keys are appended.
        String primaryKeyField = ConfigurationTableUtilities.getKeyField(table);
        for (ValueCollection rowValues : values.getRows()) {
            String key = rowValues.getStringValue(primaryKeyField);
            // Lookups run against the table as already modified earlier in this loop. A key
            // repeated in values therefore updates the row that its first occurrence added.
            int row = ConfigurationTableUtilities.findConfigurationTableRow(table, key);

            if (row < 0) {
                table.addRow(rowValues);
            } else {
                table.setRow(row, rowValues);
            }
        }

        if (persistent) {
            persistSharedConfigurationTables();
        }
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    @BrilabexServiceDefinition(
            name = "DeleteSharedConfigurationTable",
            description = "Delete an entire shared configuration table",
            category = "Configuration"
    )
    public void DeleteSharedConfigurationTable(
            @BrilabexServiceParameter(
                    name = "tableName",
                    description = "Configuration table name",
                    baseType = "STRING"
            ) String tableName,
            @BrilabexServiceParameter(
                    name = "persistent",
                    description = "Persist these changes",
                    baseType = "BOOLEAN",
                    aspects = { "defaultValue:false" }
            ) Boolean persistent
    ) throws Exception {
        // Throw an exception if doesn't exist
        getSharedConfigurationTable(tableName);

        // The whole table is removed from the collection, unlike
        // DeleteAllSharedConfigurationTableRows, which keeps the table and empties it.
        getSharedConfigurationData().remove(tableName);
        if (persistent) {
            persistSharedConfigurationTables();
        }
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    @BrilabexServiceDefinition(
            name = "DeleteSharedConfigurationTableRows",
            description = "Delete one or more rows from a shared multi-row configuration table",
            category = "Configuration"
    )
    public void DeleteSharedConfigurationTableRows(
            @BrilabexServiceParameter(
                    name = "tableName",
                    description = "Configuration table name",
                    baseType = "STRING"
            ) String tableName,
            @BrilabexServiceParameter(
                    name = "values",
                    description = "Configuration table rows to modify",
                    baseType = "INFOTABLE"
            ) InfoTable values,
            @BrilabexServiceParameter(
                    name = "persistent",
                    description = "Persist these changes",
                    baseType = "BOOLEAN",
                    aspects = { "defaultValue:false" }
            ) Boolean persistent
    ) throws Exception {
        ConfigurationTable table = getSharedConfigurationTable(tableName);
        if (!table.isMultiRow()) {
            throw new InvalidRequestException("Configuration Table [" + tableName +
                    "] is not a multi-row table",
                    RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST
            );
        }

        String primaryKeyField = ConfigurationTableUtilities.getKeyField(table);
        // The row index is looked up again for each key after earlier removals, so shifting
        // indices do not cause the wrong row to be removed.
        for (ValueCollection rowValues : values.getRows()) {
            String key = rowValues.getStringValue(primaryKeyField);
            int row = ConfigurationTableUtilities.findConfigurationTableRow(table, key);

            // An unknown key stops the call. Rows already removed in this loop stay removed in
            // memory, and persistence is skipped because the exception leaves before it.
            if (row < 0) {
                throw new InvalidRequestException(this.getName() + " does not have a key of [" +
                        key + " in table [" + tableName + "]",
                        RESTAPIConstants.StatusCode.STATUS_NOT_FOUND
                );
            } else {
                table.RemoveRow(row);
            }
        }

        if (persistent) {
            persistSharedConfigurationTables();
        }
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    @BrilabexServiceDefinition(
            name = "DeleteAllSharedConfigurationTableRows",
            description = "Delete all rows from a shared multi-row configuration table",
            category = "Configuration"
    )
    public void DeleteAllSharedConfigurationTableRows(
            @BrilabexServiceParameter(
                    name = "tableName",
                    description = "Configuration table name",
                    baseType = "STRING"
            ) String tableName,
            @BrilabexServiceParameter(
                    name = "persistent",
                    description = "Persist these changes",
                    baseType = "BOOLEAN",
                    aspects = { "defaultValue:false" }
            ) Boolean persistent
    ) throws Exception {
        ConfigurationTable table = getSharedConfigurationTable(tableName);
        if (!table.isMultiRow()) {
            throw new InvalidRequestException("Configuration Table [" + tableName +
                    "] is not a multi-row table",
                    RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST
            );
        }

        // The table and its data shape remain, and only the rows go. Later row writes can still
        // use this table.
        table.removeAllRows();

        if (persistent) {
            persistSharedConfigurationTables();
        }
    }

    @Override
    @BrilabexExtensionApiMethod(since = {6, 6})
    public RelationshipTypes.BrilabexRelationshipTypes getEntityType() {
        // Identifies this entity as a thing template for relationship and model lookups.
        return RelationshipTypes.BrilabexRelationshipTypes.ThingTemplate;
    }

    @Override
    public IThingTemplateModelProvider getEntityModelProvider() throws Exception {
        // Persistence for thing templates goes through the platform's thing template model
        // provider.
        return PlatformSubsystem.getModelProvider().getThingTemplateModelProvider();
    }

    @Override
    @BrilabexExtensionApiMethod(since = {6, 6})
    public ServiceDefinition getEffectiveServiceDefinition(String serviceName) {
        // Lookup order, where the first hit wins: this template's own instance shape, then its
        // thing package's shape, then implemented thing shapes, then the base template chain.
        ServiceDefinition serviceDefinition = this.getInstanceShape().getServiceDefinition(serviceName);
        if (serviceDefinition != null) return serviceDefinition;
        serviceDefinition = this.getThingPackage().getThingShape().getServiceDefinition(serviceName);
        if (serviceDefinition != null) return serviceDefinition;
        // Implemented shapes are searched in the collection's iteration order. If two shapes
        // define the same service name, that order decides which definition is returned.
        for (ThingShape thingShape : this.getImplementedThingShapeReferences().values()) {
            serviceDefinition = thingShape.getEffectiveServiceDefinition(serviceName);
            if (serviceDefinition != null) return serviceDefinition;
        }

        // Recurses up the base template chain. The result is null only when no level defines the
        // service.
        if (this.getBaseThingTemplate() != null) {
            return this.getBaseThingTemplate().getEffectiveServiceDefinition(serviceName);
        }

        return null;
    }
}
