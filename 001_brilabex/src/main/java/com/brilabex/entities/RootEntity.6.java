package com.brilabex.entities;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.interfaces.IConfigurableObject;
import com.brilabex.common.interfaces.INotScriptFriendly;
import com.brilabex.common.utils.ConfigurationTableUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.datashape.DataShape;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.entities.annotations.ModelProperty;
import com.brilabex.entities.interfaces.IAvatar;
import com.brilabex.entities.interfaces.IEntityLifeCycleEvent;
import com.brilabex.entities.interfaces.ITaggableObject;
import com.brilabex.entities.scan.IDependencyScannableObject;
import com.brilabex.entities.utils.ThingShapeUtilities;
import com.brilabex.logging.ConfigurationChangeAction;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.ConfigurationTableDefinition;
import com.brilabex.metadata.IEntityDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceMapping;
import com.brilabex.metadata.annotations.BrilabexServiceMappings;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.metadata.collections.ConfigurationTableDefinitionCollection;
import com.brilabex.persistence.common.PersistableNamedObject;
import com.brilabex.security.permissions.IDesignTimeSecurableEntity;
import com.brilabex.security.permissions.IRunTimeSecurableEntity;
import com.brilabex.security.permissions.IVisibilitySecurableEntity;
import com.brilabex.system.ContextType;
import com.brilabex.system.BrilaBexServer;
import com.brilabex.system.managers.DataShapeManager;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.ConfigurationTable;
import com.brilabex.types.IAspectContainer;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ConfigurationTableCollection;
import com.brilabex.webservices.context.ThreadLocalContext;

import org.joda.time.DateTime;
import org.slf4j.Logger;

@BrilabexServiceMappings(mappings = { @BrilabexServiceMapping(name = "ConfigurationChanges", description = "Configuration change history", queryService = "", deleteService = "", listService = "GetConfigurationChangeHistory"), @BrilabexServiceMapping(name = "OutgoingDependencies", description = "Outgoing dependencies", queryService = "", deleteService = "", listService = "GetOutgoingDependencies"), @BrilabexServiceMapping(name = "OutgoingDependencyNetwork", description = "Outgoing dependency network", queryService = "", deleteService = "", listService = "GetOutgoingDependenciesAsNetwork"), @BrilabexServiceMapping(name = "IncomingDependencies", description = "Incoming dependencies", queryService = "", deleteService = "", listService = "GetIncomingDependencies"), @BrilabexServiceMapping(name = "IncomingDependencyNetwork", description = "Incoming dependency network", queryService = "", deleteService = "", listService = "GetIncomingDependenciesAsNetwork") })
@BrilabexExtensionApiClass(since = { 6, 6 }, canInstantiate = true)
public abstract class RootEntity extends PersistableNamedObject implements INotScriptFriendly, IEntityDefinition, IConfigurableObject, IDesignTimeSecurableEntity, IRunTimeSecurableEntity, IVisibilitySecurableEntity, IAvatar, IAspectContainer, ITaggableObject, IDiffableObject, IEntityLifeCycleEvent, IDependencyScannableObject {
    
    // This is persisted as JSON under the key "configurationTables". It is read and written
    // directly by the setting accessors below.
    @ModelProperty(key = "configurationTables", dbtype = BaseTypes.JSON)
    private ConfigurationTableCollection _configurationTables = new ConfigurationTableCollection();
    
    @ModelProperty(key = "configurationTableDefinitions", dbtype = BaseTypes.JSON)
    private ConfigurationTableDefinitionCollection _configurationTableDefinitions = new ConfigurationTableDefinitionCollection();
    
    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(RootEntity.class);
    
    @Override
    public ConfigurationTableDefinitionCollection getConfigurationTableDefinitions() {
        return _configurationTableDefinitions;
    }
    
    @Override
    public void setConfigurationTableDefinitions(ConfigurationTableDefinitionCollection ctc) {
        // The reference is stored as given. Later changes to the passed collection are seen by
        // this entity.
        _configurationTableDefinitions = ctc;
    }
    
    /**
     * Override this method to customize the complete set of configuration tables
     * including anything not specified on this entity directly (e.g. tables
     * inherited from a parent entity)
     */
    public ConfigurationTableDefinitionCollection getEffectiveConfigurationTableDefinitions() {
        // By default only this entity's own definitions are returned, with no inherited ones.
        return this.getConfigurationTableDefinitions();
    }
    
    @BrilabexExtensionApiMethod(since = {6, 6})
    public ConfigurationTable getConfigurationTable(String table) throws Exception {
        ConfigurationTable it = this.getConfigurationData().getConfigurationTable(table);
        if(it == null) {
            // A missing table is reported as 404 rather than returned as null.
            throw new InvalidRequestException(this.getName() + " does not have a configuration table named [" + table + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }
        return it;
    }
    
    public void updateConfigurationTableStructure(ContextType contextType) throws Exception {
        // Null definitions and null inherited tables mean the definitions are loaded from the
        // class and this instance, with nothing inherited.
        this.updateConfigurationTableStructure(contextType, null, null);
    }
    
    protected void updateConfigurationTableStructure(ContextType contextType, 
                                                     ConfigurationTableDefinitionCollection definitions,
                                                     ConfigurationTableCollection tablesToInherit) throws Exception {
        _logger.debug("Updating configuration table structure for entity {} {}", getEntityTypeAsString(),  this.getName());
        // Get the current configuration table definitions using this entity's class
        if(definitions == null) {
            // A null argument means the definitions are loaded from both the class and this
            // instance. This differs from loadConfigurationTableDefinitionsFromClass, which passes
            // only the class.
            definitions = ConfigurationTableUtilities.loadConfigurationTableDefinitions(this.getClass(), this);
        }
        // Populate the table structure of this entity from the definitions
        boolean needPersistence = ConfigurationTableUtilities.populateConfigurationTableStructure(this.getName(), this.getEntityType(), 
                this.getConfigurationData(), definitions, tablesToInherit);
        // If any of the tables has changed and this is a primary operation, persist the change
        if(!contextType.isSecondaryOperation() && needPersistence) {
            this.persistConfigurationTables();
        }
    }
    

    public void persistConfigurationTables() throws Exception {
        // Nothing is persisted on a sync thread, without an ID or while passwords are being migrated
        if(!ThreadLocalContext.isSyncThread() && this.hasID() && !BrilaBexServer.getInstance().isMigratingPrePPBPasswordsWithinConfigurationTables()) {
            // Definitions are written before the table data under the same ID. All three guard
            // conditions must hold, or neither write happens and no error is raised.
            this.getEntityModelProvider().setConfigurationTableDefinitions(this.getID(), this.getConfigurationTableDefinitions());
            this.getEntityModelProvider().setConfigurationTables(this.getID(), this.getConfigurationData());
        }
    }
    
    @BrilabexExtensionApiMethod(since = {6, 6})
    public Object getConfigurationSetting(String table, String property) {
        return _configurationTables.getValue(table, property);
    }
    
    @BrilabexExtensionApiMethod(since = {6, 6})
    public String getStringConfigurationSetting(String table, String property) {
        return this.getStringConfigurationSettingWithDefault(table, property, null);
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public String getStringConfigurationSettingWithDefault(String table, String property, String defaultValue) {
        Object returnValue = _configurationTables.getValueWithDefault(table, property, defaultValue);
        // Null is returned only when both the stored value and the default are null. Otherwise
        // non-string values are rendered with toString, so an Integer 5 becomes "5" and a Double
        // 5.0 becomes "5.0".
        if(returnValue == null) {
            return null;
        }
        return returnValue.toString();
    }
    
    public Integer getIntegerConfigurationSetting(String table, String property) {
        return this.getIntegerConfigurationSettingWithDefault(table, property, null);
    }
    
    public Integer getIntegerConfigurationSettingWithDefault(String table, String property, Integer defaultValue) {
        // Any stored Number is accepted and narrowed with intValue, so a stored 3.9 yields 3.
        return ((Number) _configurationTables.getValueWithDefault(table, property, defaultValue)).intValue();
    }
    
    public long getLongConfigurationSetting(String table, String property) {
        return this.getLongConfigurationSettingWithDefault(table, property, null);
    }

    public long getLongConfigurationSettingWithDefault(String table, String property, Long defaultValue) {
        // The return type is a primitive long, unlike the boxed sibling getters. A stored 2.5
        // yields 2.
        return ((Number) _configurationTables.getValueWithDefault(table, property, defaultValue)).longValue();
    }
    
    public Double getNumberConfigurationSetting(String table, String property) {
        return this.getNumberConfigurationSettingWithDefault(table, property, null);
    }
    
    public Double getNumberConfigurationSettingWithDefault(String table, String property, Double defaultValue) {
        // Any stored Number is widened to double, so a stored Integer 7 yields 7.0.
        return ((Number) _configurationTables.getValueWithDefault(table, property, defaultValue)).doubleValue();
    }
    
    public Boolean getBooleanConfigurationSetting(String table, String property) {
        return this.getBooleanConfigurationSettingWithDefault(table, property, null);
    }

    public Boolean getBooleanConfigurationSettingWithDefault(String table, String property, Boolean defaultValue) {
        // No conversion is done. The stored value must already be a Boolean, or the cast throws
        // ClassCastException.
        return (Boolean) _configurationTables.getValueWithDefault(table, property, defaultValue);
    }
    
    @BrilabexExtensionApiMethod(since = {6, 6})
    public void setConfigurationSetting(String table, String property, Object value) throws Exception {
        _configurationTables.setValue(table, property, value);
    }
    
    @BrilabexExtensionApiMethod(since = {6, 6})
    public void setStringConfigurationSetting(String table, String property, String value) throws Exception {
        _configurationTables.setValue(table, property, value);
    }
    
    public void setNumberConfigurationSetting(String table, String property, Double value) throws Exception {
        _configurationTables.setValue(table, property, value);
    }
    
    public void setBooleanConfigurationSetting(String table, String property, Boolean value) throws Exception {
        _configurationTables.setValue(table, property, value);
    }
    
    /**
     * Add ConfigurationTableDefinition and add ConfigurationTable from this definition
     */
    @BrilabexExtensionApiMethod(since = {8, 3})
    @BrilabexServiceDefinition(name="AddConfigurationTableDefinition", description="Adds a ConfigurationTableDefinition and creates and ConfigurationTable from the definition", category="Configuration", isLocalOnly=true)
    public void AddConfigurationTableDefinition(
    		@BrilabexServiceParameter(name="name", description = "The name of the configuration table. This name should be used when retrieving values from the configuration table during execution. Configuration tables must have unique names that obey standard BrilaBex entity naming conventions. It is strongly recommended that you always specify a non-empty configuration table name", baseType="STRING", aspects={"isRequired:true"}) String name,
    		@BrilabexServiceParameter(name="description", description = "A short description of the configuration table and its purpose", baseType="STRING") String description,
    		@BrilabexServiceParameter(name="category", description = "A category that conceptually groups together related configuration tables.", baseType="STRING") String category,
    		@BrilabexServiceParameter(name="ordinal", description = "Controls the order in which the configuration tables should be rendered. Any non-negative integer is permitted, where lower values take higher precedence over larger values. If several tables share the same ordinal, then the order is non-deterministic", baseType="INTEGER", aspects={"defaultValue:0"}) Integer ordinal,
    		@BrilabexServiceParameter(name="isHidden", description = "Controls whether the configuration table should be hidden by Composer (e.g. if the configuration is for internal purposes only) ", baseType="BOOLEAN", aspects={"defaultValue:false"}) Boolean isHidden,
    		@BrilabexServiceParameter(name="isMultiRow", description = "Controls whether the configuration table should accept tabular entry of data or key/value entry. When set to true, the fields in the data shape provided will be interpreted as column descriptors. When set to false or omitted, the fields are interpreted as row descriptors", baseType="BOOLEAN", aspects={"defaultValue:false"}) Boolean isMultiRow,
    		@BrilabexServiceParameter(name="dataShapeName", description = "This datashape will be used as the data shape for the Configuration table. Any changes to the datashape like adding or deleting fields will reflect on the configuration table.", baseType="DATASHAPENAME", aspects={"isRequired:true"}) String dataShapeName) 
    				throws Exception 
	{
    	// Validate name
		ThingShapeUtilities.validateName(name);
    	
    	// The name has already been validated. The data shape name is checked separately because a
    	// null or empty value cannot be looked up.
    	if (StringUtilities.isNullOrEmpty(dataShapeName)) {
            throw new InvalidRequestException("DataShapeName cannot be null or empty", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        }
    	
    	// Does it already exist?
        ConfigurationTableDefinitionCollection allEffectiveConfigTableDefinitions = ConfigurationTableUtilities.loadConfigurationTableDefinitions(this.getClass(), this);
    	// Duplicates are checked against definitions loaded from the class and this instance, not
    	// only this entity's own map. A name declared by the class is therefore rejected too.
    	if (allEffectiveConfigTableDefinitions.containsKey(name)) {
    		throw new InvalidRequestException("Configuration Table by name [ " + name + " ] already exist.", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
    	}
    	
        // Get DataShape from Datashape manager
        DataShape dataShape = DataShapeManager.getInstance().getEntity(dataShapeName);
        // An unknown data shape is rejected before anything is added, so a failed call leaves both
        // collections unchanged.
        if (dataShape == null) {
            throw new InvalidRequestException("DataShape by name [ " + dataShapeName + " ] does not exist. Cannot create Configuration Table without a valid datashape", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        }
        
        // Only multi-row tables need a primary key on the data shape. Single-row tables are
        // accepted without one.
        if (isMultiRow && !dataShape.hasPrimaryKey()) {
            throw new InvalidRequestException("A multi-row Configuration Table must have a primary key defined on its dataShape [ " + dataShapeName + " ].", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        } 

        // The definition is marked as coming from REST and carries both the data shape name and a
        // snapshot of its field definitions taken now.
        ConfigurationTableDefinition definition = new ConfigurationTableDefinition(
        		name, 
        		description, 
        		category, 
        		dataShapeName, 
        		dataShape.getDataShape(), 
               isMultiRow, 
               ordinal, 
              ConfigurationTableDefinition.ConfigurationTableSource.REST, 
              isHidden);
 
        // The definition is keyed by its name, which the duplicate check above has shown to be
        // new.
        this.getConfigurationTableDefinitions().put(definition.getName(), definition);
        
        // The table is built from the definition's own getters, so its name, multi-row flag,
        // hidden flag and ordinal always equal the definition's.
        ConfigurationTable configTable = new ConfigurationTable(definition.getName(), definition.getDescription(), definition.getDataShapeName(), definition.isMultiRow(), definition.isHidden(), definition.getOrdinal());
        this.getConfigurationData().put(configTable.getName(), configTable);        
        // Persistence is subject to the sync-thread, ID and migration guard in
        // persistConfigurationTables, but the change history entry below is written either way.
        persistConfigurationTables();
        updateEntityModelChangeHistory(ConfigurationChangeAction.MODIFY, "AddConfigurationTableDefinition", DateTime.now());
	}
    
    
    /**
     * This service will fetch the configuration table definition. This will go through all the list.
     * if the definition is not in any of the list, it will throw not exists in the entity
     * @param tableName
     * @return  Configuration table defintion as infotable
     * @throws InvalidRequestException if configuration table defintion does not exist.
     */
    @BrilabexExtensionApiMethod(since = {8, 3})
	@BrilabexServiceDefinition(name = "GetConfigurationTableDefinition", description = "Get a specific configuration table definition as an InfoTable", category = "Configuration", isLocalOnly=true)
	@BrilabexServiceResult(name = "result", description = "Configuration Table Definition", baseType = "INFOTABLE")
	public InfoTable GetConfigurationTableDefinition(
			@BrilabexServiceParameter(name = "tableName", description = "Configuration table name", baseType = "STRING") String tableName) throws Exception {
		
		// Empty names are rejected as 400 before any lookup, so a 404 always refers to a real,
		// non-empty name.
		if(StringUtilities.isNullOrEmpty(tableName)) {
			throw new InvalidRequestException("tableName cannot be null or empty", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST); 
		}
		
		ConfigurationTableDefinition tableDef = null;
		
		// Get table definition from this entity
		if (this.getConfigurationTableDefinitions().containsKey(tableName)) {
			// Lookup order is this entity's own definitions, then the effective set, then the
			// class. The first match wins, so an entity-level definition shadows a class one with
			// the same name.
			tableDef = this.getConfigurationTableDefinitions().get(tableName);
			return tableDef.asInfoTable();
		}
		
		// Get table definition from all configuration table definitions list
		ConfigurationTableDefinitionCollection ctc = this.getEffectiveConfigurationTableDefinitions();
		// Overrides of getEffectiveConfigurationTableDefinitions may return null, so the null
		// check is kept.
		if (ctc != null && ctc.containsKey(tableName)) {
			tableDef = ctc.get(tableName);
			return tableDef.asInfoTable();
		}
		
		// Get the configuration table definitions from the class
		ctc = this.loadConfigurationTableDefinitionsFromClass();
		// Only reached when neither the entity nor the effective set has the name. A miss here
		// ends in a 404, not a 400.
		if(ctc != null && ctc.containsKey(tableName)) {
			tableDef = ctc.get(tableName);
			return tableDef.asInfoTable();
		}
		
		// if none of these lists has it, it does not exist in the entity
		throw new InvalidRequestException("Table [" + tableName + "]  does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
	}
    
    
    
    /**
     * Return all configuration table definitions from the class
     */
    protected ConfigurationTableDefinitionCollection loadConfigurationTableDefinitionsFromClass() throws Exception {
    	
    	// Only the class is consulted here, with no instance, so definitions added at runtime are
    	// not included.
    	return ConfigurationTableUtilities.loadConfigurationTableDefinitions(this.getClass());
    }
    
    @BrilabexExtensionApiMethod(since = {6, 6})
    @BrilabexServiceDefinition(name="GetConfigurationTables", description="Get a list of configuration tables", category="Configuration", isLocalOnly=true)
    @BrilabexServiceResult(name="result", description="Configuration Tables", baseType="INFOTABLE", aspects={"dataShape:EntityList"})
    public InfoTable GetConfigurationTables() throws Exception {
        return this.getConfigurationData().getNamesAsInfoTable();
    }
    
    @BrilabexExtensionApiMethod(since = {6, 6})
    @BrilabexServiceDefinition(name="GetConfigurationTable", description="Get a specific configuration table as an InfoTable", category="Configuration", isLocalOnly=true)
    @BrilabexServiceResult(name="table", description="table", baseType="INFOTABLE")
    public InfoTable GetConfigurationTable(@BrilabexServiceParameter(name="tableName", description="Configuration table name", baseType="STRING") String tableName) throws Exception {
        // The hook runs before cloning, and the clone is what callers get, not the instance held
        // in the configuration data.
        return this.cleanConfigurationTable(this.getConfigurationTable(tableName)).clone();
    }
    
    // This is a hook for subclasses to alter a table before GetConfigurationTable returns it. The
    // default returns the same instance unchanged.
    protected InfoTable cleanConfigurationTable(ConfigurationTable config) throws Exception {
        return config; // do nothing
    }
    
    @BrilabexExtensionApiMethod(since = {6, 6})
    @BrilabexServiceDefinition(name="GetConfigurationTableRow", description="Get a specific configuration table row as an InfoTable", category="Configuration", isLocalOnly=true)
    @BrilabexServiceResult(name="table", description="table", baseType="INFOTABLE")
    public InfoTable GetConfigurationTableRow(
            @BrilabexServiceParameter(name = "tableName", description = "Configuration table name", baseType = "STRING") String tableName,
            @BrilabexServiceParameter(name = "key", description = "Row key value", baseType = "STRING") String key) throws Exception {

        ConfigurationTable table = this.getConfigurationTable(tableName);
        // A negative row index means no row has this key.
        int row = ConfigurationTableUtilities.findConfigurationTableRow(table, key);
        if(row < 0) {
            throw new InvalidRequestException(this.getName() + " does not have a key of [" + key + " in table [" + tableName + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }
        
        // Only the matched row is returned, as its own InfoTable.
        return table.CopyValues(row);
    }
    
    @BrilabexExtensionApiMethod(since = {6, 6})
    @BrilabexServiceDefinition(name="IsMultiRowTable", description="Check if a configuration table is a multi-row table", category="Configuration", isLocalOnly=true)
    @BrilabexServiceResult(name="result", description="Flag if table is multi-row or not", baseType="BOOLEAN")
    public Boolean IsMultiRowTable(@BrilabexServiceParameter(name="tableName", description="Configuration table name", baseType="STRING") String tableName) throws Exception {
        return this.getConfigurationTable(tableName).isMultiRow();
    }
    
    @BrilabexExtensionApiMethod(since = {6, 6})
    @BrilabexServiceDefinition(name="SetConfigurationTable", description="Set an entire configuration table", category="Configuration", isLocalOnly=true)
    public void SetConfigurationTable(
            @BrilabexServiceParameter(name="tableName", description="Configuration table name", baseType="STRING") String tableName,
            @BrilabexServiceParameter(name="configurationTable", description="Configuration table content", baseType="INFOTABLE") InfoTable configurationTable,
            @BrilabexServiceParameter(name="persistent", description="Persist these changes", baseType="BOOLEAN", aspects={"defaultValue:true"}) Boolean persistent) throws Exception {

        // A null name or null content is rejected as 400 before any table lookup.
        if(tableName == null) {
            throw new InvalidRequestException("Invalid Table Name", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST); 
        }
        if(configurationTable == null) {
            throw new InvalidRequestException("Invalid Configuration Table Content", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST); 
        }
        // Only zero or one incoming row is accepted, whatever the destination table's multi-row
        // flag says. An empty table passes and clears the existing rows.
        if(configurationTable.getRows().size() > 1) {
            throw new InvalidRequestException("Multiple rows not permitted in this configuration table", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST); 
        }
        // check the deprecated persistent flag
        this.checkPersistentFlagDeprecation(persistent);
        
        // check that the destination table exists
        ConfigurationTable existingTable = this.getConfigurationData().getConfigurationTable(tableName);
        // The steps below run in a fixed order: the destination must exist, then
        // preProcessConfigurationTable may adjust the incoming table, then its data shape must
        // match the existing one, then preValidateConfigurationTable runs. Moving the pre-process
        // hook after the shape check would stop it from fixing a table's shape before the
        // comparison.
        if(existingTable == null) {
            throw new InvalidRequestException(this.getName() + " does not have a configuration table named [" + tableName + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }
        
        // Call pre-process for any initial modifications to the table
        this.preProcessConfigurationTable(tableName, configurationTable);
        
        // check that the data shape of the existing and new tables match
        if(!existingTable.getDataShape().matches(configurationTable.getDataShape())) {
            throw new InvalidRequestException("The configuration table structure does not match", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }

        // Call pre-validate for any final checks on the table before integrating it into the entity
        this.preValidateConfigurationTable(tableName, configurationTable);
        
        // set new values
        existingTable.setRows(configurationTable.getRows());
        
        // The existing rows are replaced, not merged, and the existing table keeps its own data
        // shape. When persistent is false the change stays in memory only, but the change history
        // below is still recorded.
        if(persistent) {
            this.persistConfigurationTables();
        }
        updateEntityModelChangeHistory(ConfigurationChangeAction.MODIFY, "SetConfigurationTable", DateTime.now());
    }
    
    // The pre-process hook runs once per table, in the collection's iteration order, using each
    // table's own name.
    public void preProcessConfigurationTableCollection(ConfigurationTableCollection tables) throws Exception {
        for(ConfigurationTable table : tables.values()) {
            this.preProcessConfigurationTable(table.getName(), table);
        }
    }
    
    // This is called after the data shape check in SetConfigurationTable. An override may throw to
    // reject the incoming table before its rows are copied in.
    protected void preValidateConfigurationTable(String tableName, InfoTable configurationTable) throws Exception {
        // do nothing
    }
    
    // This is called before the data shape check in SetConfigurationTable. An override may change
    // the incoming table so that it matches.
    protected void preProcessConfigurationTable(String tableName, InfoTable configurationTable) throws Exception {
        // do nothing
    }
    
}
