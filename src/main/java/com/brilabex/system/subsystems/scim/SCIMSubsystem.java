/*
 * Holds the SCIM provisioning settings for the platform. The class annotation declares six
 * configuration tables. initializeSubsystem, and every administrative Set service after it writes
 * a table, runs onConfigurationChange. That call first copies the single-row settings into static
 * fields. It then rebuilds the user and group exclusion tables with built-in names added and
 * rebuilds the identity provider group map. Last, if enabled, it starts a background thread that
 * ends the sessions of active users who are not excluded. Other code reads the results through the
 * static getters, getGroupMapping and the two exclusion checks. Enablement and auto start are
 * always taken from PlatformSettings, and registered observers are told when the subsystem starts
 * and stops.
 */
package com.brilabex.system.subsystems.scim;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidConfigurationRequestException;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.SimplifiedConcurrentHashMap;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinitions;
import com.brilabex.metadata.annotations.BrilabexDataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexFieldDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.resources.sessioninfo.SessionInfo;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.system.ContextType;
import com.brilabex.system.BrilaBexServer;
import com.brilabex.system.configuration.PlatformSettings;
import com.brilabex.system.subsystems.Subsystem;
import com.brilabex.system.subsystems.SubsystemSingleton;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.system.subsystems.scim.SCIMSubsystem.GroupDefaultsConfigDescs;
import com.brilabex.system.subsystems.scim.SCIMSubsystem.GroupDefaultsConfigNames;
import com.brilabex.system.subsystems.scim.SCIMSubsystem.GroupProvisioningExclusionListConfigDesc;
import com.brilabex.system.subsystems.scim.SCIMSubsystem.GroupProvisioningExclusionListConfigNames;
import com.brilabex.system.subsystems.scim.SCIMSubsystem.IdPGroupMappingDescs;
import com.brilabex.system.subsystems.scim.SCIMSubsystem.IdPGroupMappingNames;
import com.brilabex.system.subsystems.scim.SCIMSubsystem.UserDefaultsConfigDescs;
import com.brilabex.system.subsystems.scim.SCIMSubsystem.UserDefaultsConfigNames;
import com.brilabex.system.subsystems.scim.SCIMSubsystem.UserProvisioningConfigDescs;
import com.brilabex.system.subsystems.scim.SCIMSubsystem.UserProvisioningConfigNames;
import com.brilabex.system.subsystems.scim.SCIMSubsystem.UserProvisioningDefaults;
import com.brilabex.system.subsystems.scim.SCIMSubsystem.UserProvisioningExclusionListConfigDesc;
import com.brilabex.system.subsystems.scim.SCIMSubsystem.UserProvisioningExclusionListConfigNames;
import com.brilabex.types.ConfigurationTable;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ConfigurationTableCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.collections.ValueCollectionList;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

/**
 * Declares six configuration tables with ordinals 0 to 5. UserProvisioning, UserDefaults and
 * GroupDefaults are single-row settings. The two exclusion lists and the group mapping table are
 * multi-row. Every field name here comes from the same nested constant classes that
 * loadConfigurationData and the services use to read rows, so renaming a constant changes both the
 * stored schema and the lookups together. The only default value declared is the
 * session-termination flag, taken from UserProvisioningDefaults.
 */
@BrilabexConfigurationTableDefinitions(
	tables = {
	    @BrilabexConfigurationTableDefinition(
		name = UserProvisioningConfigNames.TABLE, description = UserProvisioningConfigDescs.TABLE, isMultiRow = false, ordinal = 0,
	        dataShape = @BrilabexDataShapeDefinition(
	            fields = {
	        	    @BrilabexFieldDefinition(name = UserProvisioningConfigNames.TERMINATE_USER_SESSIONS_ON_CHANGE, description = UserProvisioningConfigDescs.TERMINATE_USER_SESSIONS_ON_CHANGE, ordinal = 0, baseType = "BOOLEAN", 
			  aspects = { "defaultValue:" + UserProvisioningDefaults.TERMINATE_USER_SESSIONS_ON_CHANGE, "friendlyName:" + UserProvisioningConfigDescs.TERMINATE_USER_SESSIONS_ON_CHANGE })
	            }
	        )
	    ),
	    @BrilabexConfigurationTableDefinition(
        	name = UserProvisioningExclusionListConfigNames.TABLE, description = UserProvisioningExclusionListConfigDesc.TABLE, isMultiRow = true, ordinal = 1,
        	dataShape = @BrilabexDataShapeDefinition(
        		fields = @BrilabexFieldDefinition(name = UserProvisioningExclusionListConfigNames.BRILABEX_USER_NAME, description = UserProvisioningExclusionListConfigDesc.BRILABEX_USER_NAME, ordinal = 0, baseType = "USERNAME", aspects = { "friendlyName:" + UserProvisioningExclusionListConfigDesc.BRILABEX_USER_NAME })
	        )
	    ),
	    @BrilabexConfigurationTableDefinition(
	        	name = UserDefaultsConfigNames.TABLE, description = UserDefaultsConfigDescs.TABLE, isMultiRow = false, ordinal = 2,
	        dataShape = @BrilabexDataShapeDefinition(
	            fields = {
	        		@BrilabexFieldDefinition(name = UserDefaultsConfigNames.USER_DEFAULTS_DESCRIPTION, description = UserDefaultsConfigDescs.USER_DEFAULTS_DESCRIPTION, ordinal = 0, baseType = "STRING", aspects = { "friendlyName:" + UserDefaultsConfigDescs.USER_DEFAULTS_DESCRIPTION }),
			@BrilabexFieldDefinition(name = UserDefaultsConfigNames.USER_DEFAULTS_PROJECTNAME, description = UserDefaultsConfigDescs.USER_DEFAULTS_PROJECTNAME, ordinal = 1, baseType = "PROJECTNAME", aspects = { "friendlyName:" + UserDefaultsConfigDescs.USER_DEFAULTS_PROJECTNAME }),
			@BrilabexFieldDefinition(name = UserDefaultsConfigNames.USER_DEFAULTS_HOMEMASHUPNAME, description = UserDefaultsConfigDescs.USER_DEFAULTS_HOMEMASHUPNAME, ordinal = 2, baseType = "MASHUPNAME", aspects = { "friendlyName:" + UserDefaultsConfigDescs.USER_DEFAULTS_HOMEMASHUPNAME }),
			@BrilabexFieldDefinition(name = UserDefaultsConfigNames.USER_DEFAULTS_MOBILEMASHUPNAME, description = UserDefaultsConfigDescs.USER_DEFAULTS_MOBILEMASHUPNAME, ordinal = 3, baseType = "MASHUPNAME", aspects = { "friendlyName:" + UserDefaultsConfigDescs.USER_DEFAULTS_MOBILEMASHUPNAME }),
			@BrilabexFieldDefinition(name = UserDefaultsConfigNames.USER_DEFAULTS_TAGS, description = UserDefaultsConfigDescs.USER_DEFAULTS_TAGS, ordinal = 4, baseType = "TAGS", aspects = { "friendlyName:" + UserDefaultsConfigDescs.USER_DEFAULTS_TAGS })
	            }
	        )
	    ),
	    @BrilabexConfigurationTableDefinition(
	        name = GroupProvisioningExclusionListConfigNames.TABLE, description = GroupProvisioningExclusionListConfigDesc.TABLE, isMultiRow = true, ordinal = 3,
	        dataShape = @BrilabexDataShapeDefinition(
	            fields = @BrilabexFieldDefinition(name = GroupProvisioningExclusionListConfigNames.BRILABEX_GROUP_NAME, description = GroupProvisioningExclusionListConfigDesc.BRILABEX_GROUP_NAME, ordinal = 0, baseType = "GROUPNAME", aspects = { "friendlyName:" + GroupProvisioningExclusionListConfigDesc.BRILABEX_GROUP_NAME })
	        )
	    ),	    
	    @BrilabexConfigurationTableDefinition(
		name = GroupDefaultsConfigNames.TABLE, description = GroupDefaultsConfigDescs.TABLE, isMultiRow = false, ordinal = 4,
		dataShape = @BrilabexDataShapeDefinition(
		    fields = {
			@BrilabexFieldDefinition(name = GroupDefaultsConfigNames.GROUP_DEFAULTS_DESCRIPTION, description = GroupDefaultsConfigDescs.GROUP_DEFAULTS_DESCRIPTION, ordinal = 0, baseType = "STRING", aspects = { "friendlyName:" + GroupDefaultsConfigDescs.GROUP_DEFAULTS_DESCRIPTION }),
			@BrilabexFieldDefinition(name = GroupDefaultsConfigNames.GROUP_DEFAULTS_PROJECTNAME, description = GroupDefaultsConfigDescs.GROUP_DEFAULTS_PROJECTNAME, ordinal = 1, baseType = "PROJECTNAME", aspects = { "friendlyName:" + GroupDefaultsConfigDescs.GROUP_DEFAULTS_PROJECTNAME }),
			@BrilabexFieldDefinition(name = GroupDefaultsConfigNames.GROUP_DEFAULTS_TAGS, description = GroupDefaultsConfigDescs.GROUP_DEFAULTS_TAGS, ordinal = 2, baseType = "TAGS", aspects = { "friendlyName:" + GroupDefaultsConfigDescs.GROUP_DEFAULTS_TAGS })
		    }
		)
	    ),
	    @BrilabexConfigurationTableDefinition(
		name = IdPGroupMappingNames.TABLE, description = IdPGroupMappingNames.TABLE, isMultiRow = true, ordinal = 5,
		dataShape = @BrilabexDataShapeDefinition(
		    fields = {
			@BrilabexFieldDefinition(name = IdPGroupMappingNames.IDP_GROUPNAME, description = IdPGroupMappingDescs.IDP_GROUPNAME, ordinal = 0, baseType = "STRING", aspects = { "friendlyName:" + IdPGroupMappingDescs.IDP_GROUPNAME }),
			@BrilabexFieldDefinition(name = IdPGroupMappingNames.TWX_GROUPNAME, description = IdPGroupMappingDescs.TWX_GROUPNAME, ordinal = 1, baseType = "STRING", aspects = { "friendlyName:" + IdPGroupMappingDescs.TWX_GROUPNAME })
		    }
		)
	    )
	}
    )

@BrilabexExtensionApiClass(since = {8, 0, 0}, canInstantiate = true)
public class SCIMSubsystem extends Subsystem {
    private static final long serialVersionUID = -1790434710147081124L;
    
    // Two loggers are kept: the application logger carries lifecycle and settings messages, while
    // the security logger carries exclusion list changes, session terminations, configuration
    // debug output and migration errors.
    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(SCIMSubsystem.class);
    private static Logger _seclogger = LogUtilities.getInstance().getSecurityLogger(SCIMSubsystem.class);

    // getSubsystemInstance hands out the instance held by this holder rather than creating one.
    private static final SubsystemSingleton<SCIMSubsystem> singleton = new SubsystemSingleton<SCIMSubsystem>(SCIMSubsystem.class);

    // Used as a concurrent set: observers are keys and the value is a placeholder, so registering
    // the same observer twice leaves one entry and it is notified once per start or stop.
    private ConcurrentHashMap<ISCIMSubsystemObserver, Object> _observers = new ConcurrentHashMap<ISCIMSubsystemObserver, Object>();
    
    // Column names for the single-row UserProvisioning table; these strings are the keys passed to
    // getBooleanConfigurationSetting in loadConfigurationData.
    protected static class UserProvisioningConfigNames {
	public static final String TABLE = "UserProvisioning";
	public static final String TERMINATE_USER_SESSIONS_ON_CHANGE = "terminateUserSessionsOnConfigChange";
    }
    
    protected static class UserProvisioningConfigDescs {
	public static final String TABLE = "User Provisioning";
	public static final String TERMINATE_USER_SESSIONS_ON_CHANGE = "SCIM Terminate User Sessions On Configuration Change";
    }
    
    // Feeds the defaultValue aspect of the UserProvisioning table, so a fresh configuration leaves
    // session termination off.
    protected static class UserProvisioningDefaults {
	public static final boolean TERMINATE_USER_SESSIONS_ON_CHANGE = false;
    }
    
    // Static, so it is shared by every instance; loadConfigurationData writes it and
    // terminateSessionsForProvisionedUsers reads it right after, within the same
    // onConfigurationChange call.
    private static boolean _terminateUserSessionsOnConfigChange;
    
    // Names for the multi-row user exclusion table, which holds one user name per row.
    protected static final class UserProvisioningExclusionListConfigNames {
	public static final String TABLE = "UserProvisioningExclusionList";
	public static final String BRILABEX_USER_NAME = "brilabexUserName";
    }
    
    protected static final class UserProvisioningExclusionListConfigDesc {
	public static final String TABLE = "User Provisioning Exclusion List";
	public static final String BRILABEX_USER_NAME = "Brilabex User Name";
    }
    
    // Default User Provisioning Values
    protected static class UserDefaultsConfigNames {
	/**
	 * Single-row table whose five fields are cached in the static user default fields below.
	 */
	public static final String TABLE = "UserDefaults";
	public static final String USER_DEFAULTS_DESCRIPTION = "userDefaultDescription";
	public static final String USER_DEFAULTS_PROJECTNAME = "userDefaultProjectName";
	public static final String USER_DEFAULTS_HOMEMASHUPNAME = "userDefaultHomeMashupName";
	public static final String USER_DEFAULTS_MOBILEMASHUPNAME = "userDefaultMobileMashupName";
	public static final String USER_DEFAULTS_TAGS = "userDefaultTags";
    }
    
    protected static class UserDefaultsConfigDescs {
	public static final String TABLE = "User Default Settings";
	public static final String USER_DEFAULTS_DESCRIPTION = "SCIM Provisioning Description";
	public static final String USER_DEFAULTS_PROJECTNAME = "SCIM Provisioning Project";
	public static final String USER_DEFAULTS_HOMEMASHUPNAME = "SCIM Provisioning Home Mashup";
	public static final String USER_DEFAULTS_MOBILEMASHUPNAME = "SCIM Provisioning Mobile Mashup";
	public static final String USER_DEFAULTS_TAGS = "SCIM Provisioning Tags";
    }
    
    // These cached user defaults stay null, as Java static fields do, until the first
    // loadConfigurationData run; the static getters further down return them as they stand.
    private static String _userDefaultDescription;
    private static String _userDefaultProjectName;
    private static String _userDefaultHomeMashupName;
    private static String _userDefaultMobileMashupName;
    // Built by TagCollection.fromString from the stored tag text each time the configuration
    // loads.
    private static TagCollection _userDefaultTags;
    
    // Group Provisioning Exclusion List
    protected static final class GroupProvisioningExclusionListConfigNames {
	/**
	 * Names for the multi-row group exclusion table, one group name per row.
	 */
	public static final String TABLE = "GroupProvisioningExclusionList";
	public static final String BRILABEX_GROUP_NAME = "brilabexGroupName";
    }
    
    protected static final class GroupProvisioningExclusionListConfigDesc {
	public static final String TABLE = "Group Provisioning Exclusion List";
	public static final String BRILABEX_GROUP_NAME = "Brilabex Group Name";
    }
    
    // Default Group Provisioning Values
    protected static class GroupDefaultsConfigNames {
	/**
	 * Single-row table whose three fields are cached in the static group default fields below.
	 */
	public static final String TABLE = "GroupDefaults";
	public static final String GROUP_DEFAULTS_DESCRIPTION = "groupDefaultDescription";
	public static final String GROUP_DEFAULTS_PROJECTNAME = "groupDefaultProjectName";
	public static final String GROUP_DEFAULTS_TAGS = "groupDefaultTags";
    }
    
    protected static class GroupDefaultsConfigDescs {
	public static final String TABLE = "Group Default Settings";
	public static final String GROUP_DEFAULTS_DESCRIPTION = "SCIM Provisioning Description";
	public static final String GROUP_DEFAULTS_PROJECTNAME = "SCIM Provisioning Project";
	public static final String GROUP_DEFAULTS_TAGS = "SCIM Provisioning Tags";
    }
    // Same lifecycle as the user defaults: null until the first load, replaced on each reload.
    private static String _groupDefaultDescription;
    private static String _groupDefaultProjectName;
    private static TagCollection _groupDefaultTags;
 

    // IdPGroupMappings for importing users to specific Brilabex groups
    protected static class IdPGroupMappingNames {
	/**
	 * The table has one row per identity provider group. Each row names the platform group that
	 * the provider group maps to.
	 */
	public static final String TABLE = "IdentityProviderGroupMappings";
	public static final String IDP_GROUPNAME = "identityProviderGroupName";
	public static final String TWX_GROUPNAME = "twxGroupName";
    }

    protected static class IdPGroupMappingDescs {
	public static final String TABLE = "Identity Provider Group Mappings";
	public static final String IDP_GROUPNAME = "SCIM Identity Provider Group Name";
	public static final String TWX_GROUPNAME = "Brilabex Group Name";
    }

    // Per-instance map; getIdMap returns this same object, so every caller reads and writes one
    // shared map.
    private Map<String, String> idMap = new HashMap<>();

    // Maps an identity provider group name to a Brilabex group name. It is replaced as a whole on
    // each configuration load.
    private static ConcurrentHashMap<String, String> _userGroupMapping = new ConcurrentHashMap<String, String> ();

    // Static access point for the subsystem; other code reaches the cached settings either through
    // this instance or through the static getters.
    public static SCIMSubsystem getSubsystemInstance() {
        return singleton.getInstance();
    }
    
    @Override
    public void initializeSubsystem() throws Exception {
	_logger.info("Initializing SCIM Identity Management Subsystem...");
		
	super.initializeSubsystem();
	
	// Loads every table and, if the flag is set, also ends the sessions of non-excluded users when
	// the subsystem starts.
	onConfigurationChange();
    }
 
    // The order matters: termination reads the flag and the exclusion table that
    // loadConfigurationData has just refreshed, so reversing the two calls would act on the
    // previous configuration.
    private void onConfigurationChange() throws Exception {
	loadConfigurationData();
	terminateSessionsForProvisionedUsers();
    }
    
    // Reads each table in turn: the UserProvisioning flag, the five user defaults, the user
    // exclusion rows, the three group defaults, the group exclusion rows, and last the group
    // mapping rows. Any exception from a read stops the load and reaches the caller. Fields
    // assigned before that point keep their new values, and later fields keep their old ones.
    private void loadConfigurationData() throws Exception {
	_terminateUserSessionsOnConfigChange = getBooleanConfigurationSetting(UserProvisioningConfigNames.TABLE, UserProvisioningConfigNames.TERMINATE_USER_SESSIONS_ON_CHANGE);
	
	_userDefaultDescription = getStringConfigurationSetting(UserDefaultsConfigNames.TABLE, UserDefaultsConfigNames.USER_DEFAULTS_DESCRIPTION);
	_userDefaultProjectName = getStringConfigurationSetting(UserDefaultsConfigNames.TABLE, UserDefaultsConfigNames.USER_DEFAULTS_PROJECTNAME);
	_userDefaultHomeMashupName = getStringConfigurationSetting(UserDefaultsConfigNames.TABLE, UserDefaultsConfigNames.USER_DEFAULTS_HOMEMASHUPNAME);
	_userDefaultMobileMashupName = getStringConfigurationSetting(UserDefaultsConfigNames.TABLE, UserDefaultsConfigNames.USER_DEFAULTS_MOBILEMASHUPNAME);
    	// Tags are stored as a single string and parsed here, so the getter hands out a
    	// TagCollection rather than the raw text.
    	_userDefaultTags = TagCollection.fromString(getStringConfigurationSetting(UserDefaultsConfigNames.TABLE, UserDefaultsConfigNames.USER_DEFAULTS_TAGS));
    	
    	ConfigurationTableCollection tableCollection = getConfigurationData();
    	ConfigurationTable userExclusionTable = tableCollection.getConfigurationTable(UserProvisioningExclusionListConfigNames.TABLE);
    	// The exclusion table is cleared and refilled from the given rows, and the built-in names
    	// are added again on every load.
    	setUserProvisioningExclusionList(userExclusionTable.getRows());
    	
    	_groupDefaultDescription = getStringConfigurationSetting(GroupDefaultsConfigNames.TABLE, GroupDefaultsConfigNames.GROUP_DEFAULTS_DESCRIPTION);
    	_groupDefaultProjectName = getStringConfigurationSetting(GroupDefaultsConfigNames.TABLE, GroupDefaultsConfigNames.GROUP_DEFAULTS_PROJECTNAME);
        _groupDefaultTags = TagCollection.fromString(getStringConfigurationSetting(GroupDefaultsConfigNames.TABLE, GroupDefaultsConfigNames.GROUP_DEFAULTS_TAGS));
            	
    	ConfigurationTableCollection groupTableCollection = getConfigurationData();
    	ConfigurationTable groupExclusionTable = groupTableCollection.getConfigurationTable(GroupProvisioningExclusionListConfigNames.TABLE);
    	// Same rebuild for groups, which also puts back the seven built-in group names.
    	setGroupProvisioningExclusionList(groupExclusionTable.getRows());

    	ConfigurationTableCollection mappingTableCollection = getConfigurationData();
    	ConfigurationTable userGroupMappingTable = mappingTableCollection.getConfigurationTable(IdPGroupMappingNames.TABLE);
    	// A new map is swapped in instead of clearing the old one. Anyone who got the old
    	// reference from getGroupMapping keeps the earlier mappings and must call it again to see
    	// changes. The map never holds a half-built state.
    	_userGroupMapping = new ConcurrentHashMap<>();
    	for(ValueCollection values : userGroupMappingTable.getRows()) {
    	    String idpGroupName = values.getStringValue(IdPGroupMappingNames.IDP_GROUPNAME);
    	    String twxGroupName = values.getStringValue(IdPGroupMappingNames.TWX_GROUPNAME);

    	    // ConcurrentHashMap accepts no null keys or values, so a row whose name reads as null
    	    // makes put throw. If two rows share a provider group name, the later row wins, but
    	    // validateGroupMappingConfiguration rejects such rows before they are stored through
    	    // the services.
    	    _userGroupMapping.put(idpGroupName, twxGroupName);
    	}
    	
    	// The guard skips building the toString text when debug output for the security logger is
    	// off.
    	if(_seclogger.isDebugEnabled())
    	    _seclogger.debug("Configuration initialized for [{}]", this.toString());
    }

    @Override
    @BrilabexExtensionApiMethod(since= {7,3})
    public void validateConfiguration(ImportedEntityCollection importedEntityCollections) throws Exception {
        super.validateConfiguration(importedEntityCollections);

        ConfigurationTableCollection tableCollection = getConfigurationData();
        if(tableCollection == null) {
            throw new InvalidConfigurationRequestException(getName() + " does not have a configuration data",
        	    com.brilabex.common.RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }
	// A fresh map per call, so only the rows in this configuration are compared with each other,
	// not with what is loaded now.
	SimplifiedConcurrentHashMap<String, String> tempGroupMappings = new SimplifiedConcurrentHashMap<String, String>();

        ConfigurationTable table = tableCollection.getConfigurationTable(IdPGroupMappingNames.TABLE);
        if(table != null) {
            for(ValueCollection values : table.getRows()) {
        	validateGroupMappingConfiguration(tempGroupMappings, values);
            }
        }
    }

    // Checks one mapping row against the rows already accepted into tempGroupMappings and adds it
    // only if it passes. The rules are that both names must be non-blank, each IdP group name may
    // appear once, and each Brilabex group name may appear once, so the mapping is one-to-one.
    // For example, rows (A→X),(A→Y) fail as a duplicate IdP group, and rows (A→X),(B→X) fail as a
    // duplicate Brilabex group. The first failing row throws with STATUS_BAD_REQUEST, and later
    // rows are not checked.
    private void validateGroupMappingConfiguration(SimplifiedConcurrentHashMap<String, String> tempGroupMappings, ValueCollection groupMappings) throws InvalidConfigurationRequestException {
	// Names are read by column, so a row built with other column names reads as blank and is
	// rejected by the check below.
	String idpGroupName = groupMappings.getStringValue(IdPGroupMappingNames.IDP_GROUPNAME);
	if(StringUtilities.isBlank(idpGroupName)) {
	    StringBuilder sb = new StringBuilder();
	    sb.append("The ");
	    sb.append(IdPGroupMappingNames.IDP_GROUPNAME);
	    sb.append(" cannot be null or empty");
	    throw new InvalidConfigurationRequestException(sb.toString(),
		    com.brilabex.common.RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
	}

	String brilabexGroupName = groupMappings.getStringValue(IdPGroupMappingNames.TWX_GROUPNAME);
	if(StringUtilities.isBlank(brilabexGroupName)) {
	    StringBuilder sb = new StringBuilder();
	    sb.append("The ");
	    sb.append(IdPGroupMappingNames.TWX_GROUPNAME);
	    sb.append(" cannot be null or empty");
	    throw new InvalidConfigurationRequestException(sb.toString(),
		    com.brilabex.common.RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
	}

	// Don't allow for duplicate idpGroupNames
	if(tempGroupMappings.containsKey(idpGroupName)) {
	    // Only used to put the earlier mapping into the error message so the conflicting pair can
	    // be seen.
	    String existingBrilabexGroupName = tempGroupMappings.get(idpGroupName);

	    StringBuilder sb = new StringBuilder();
	    sb.append("Duplicate IDP Group Mapping found! ");
	    sb.append("Attempted mapping [IDP Group = " + idpGroupName + ", Brilabex Group = " + brilabexGroupName + "]. ");
	    sb.append("Existing mapping [IDP Group = " + idpGroupName + ", Brilabex Group = " + existingBrilabexGroupName + "].");
	    throw new InvalidConfigurationRequestException(sb.toString(),
		    com.brilabex.common.RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
	}
	
	// Don't allow for duplicate brilabexGroupNames
	if(tempGroupMappings.containsValue(brilabexGroupName)) {
	    ConcurrentHashMap.KeySetView<String, String> existingIdpGroupNames = tempGroupMappings.keySet(brilabexGroupName);

	    StringBuilder sb = new StringBuilder();
	    sb.append("Duplicate Brilabex Group Mapping found! ");
	    sb.append("Attempted mapping [IDP Group = " + idpGroupName + ", Brilabex Group = " + brilabexGroupName + "]. ");

	    for(String existingIdpGroupName : existingIdpGroupNames) {
		sb.append("Existing mapping [IDP Group = " + existingIdpGroupName + ", Brilabex Group = " + brilabexGroupName + "].");
	    }

	    throw new InvalidConfigurationRequestException(sb.toString(),
		    com.brilabex.common.RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
	}

	// Test passed, add the mapping
        tempGroupMappings.put(idpGroupName, brilabexGroupName);
    }

    // Does nothing unless the loaded flag is true. When it is set, the work runs on a newly
    // started thread that is never joined. The calling service or initialization returns before
    // any session is ended, and failures show up only in the security log.
    private void terminateSessionsForProvisionedUsers() {
	if(SCIMSubsystem._terminateUserSessionsOnConfigChange) {
	    final SessionInfo sessionInfo = new SessionInfo();
	    
	    // The superuser security context is set inside the runnable, so it applies to the new
	    // thread that makes the session calls.
	    Runnable theTerminator = () -> {
		ThreadLocalContext.setSecurityContext(SecurityContext.createSuperUserContext());
		
		List<String> terminatedUsers = new ArrayList<String>();
		String userName = null;
		try {
		    // All active users are fetched in a single call, and each row's name column is then
		    // checked against the user exclusion table.
		    InfoTable currentUsersTable = sessionInfo.GetActiveUsers(Double.MAX_VALUE);
		    
		    for(int rowIndex = 0; rowIndex < currentUsersTable.getRowCount(); rowIndex++) {
			// Each user has its own try block, so one failed termination is logged and the loop
			// goes on with the next row. A failure to fetch the active users ends the whole pass
			// through the outer catch.
			try {
			    userName = currentUsersTable.getRow(rowIndex).getStringValue("name");
			    
			    // The check is case-insensitive and re-reads the exclusion table for every user.
			    // Because loading always adds Administrator, SuperUser and System, their sessions
			    // are kept.
			    if(!isUserExcludedFromProvisioning(userName)) {
				sessionInfo.TerminateUserSessions(userName);
				terminatedUsers.add(userName);
			    }
			}
			catch(Exception ex) {
			    _seclogger.error("Failed to terminate session for user " + userName, ex);
			}
		    }
		}
		catch(Exception ex) {
		    _seclogger.error("Failed to terminate session", ex);
		}
		
		// The summary is logged only when at least one user's sessions were ended.
		if(terminatedUsers.size() > 0) {
		    _seclogger.info("BrilabexSSOAuthenticator configuration changed, terminated sessions for user(s): " + terminatedUsers);
		}
	    };
	    
	    new Thread(theTerminator).start();
	}
    }

    // The given names are added first, in order, and the three built-in users after them. For
    // example, rows alice and Administrator become alice, Administrator, SuperUser and System. The
    // second Administrator is skipped because the match is exact.
    private void setUserProvisioningExclusionList(ValueCollectionList excludedUsers) throws Exception {
	ConfigurationTableCollection tableCollection = getConfigurationData();
	ConfigurationTable userExclusionTable = tableCollection.getConfigurationTable(UserProvisioningExclusionListConfigNames.TABLE);
    		// Clearing first makes the stored table match the given rows plus the built-ins, with
    		// nothing left over from an earlier list.
    		userExclusionTable.RemoveAllRows();
    		
		for(ValueCollection values : excludedUsers) {
		    final String brilabexUserName = values.getStringValue(UserProvisioningExclusionListConfigNames.BRILABEX_USER_NAME);
		    addProvisioningExcludedUser(userExclusionTable, brilabexUserName);
		}
		
		// Inject default exclusions
		addProvisioningExcludedUser(userExclusionTable, "Administrator");
		addProvisioningExcludedUser(userExclusionTable, "SuperUser");
		addProvisioningExcludedUser(userExclusionTable, "System");
    }
    
    // Adds a row only if no existing row has the same name. The match is exact and case-sensitive,
    // unlike the group version. For example, with a row administrator already present,
    // Administrator is still added, giving two rows that differ only in case. The scan stops at
    // the first match.
    private void addProvisioningExcludedUser(InfoTable users, String userName) {
	boolean foundUser = false;
	for(int i = 0; i <users.getRowCount(); i++) {
	    String tempUserName = users.getRow(i).getStringValue(UserProvisioningExclusionListConfigNames.BRILABEX_USER_NAME);
	    if(tempUserName.equals(userName))
		foundUser = true;
	    if(foundUser) break;
	}
	if(!foundUser) {
	    ValueCollection vc = new ValueCollection();
	    vc.put(UserProvisioningExclusionListConfigNames.BRILABEX_USER_NAME, new StringPrimitive(userName));
	    users.addRow(vc);
	    _seclogger.debug("Added [{}] to the user provisioning exclusion list.", userName);
	}
	else {
	    _seclogger.debug("The user provisioning exclusion list already contains [{}]", userName);
	}
    }

    // Same rebuild as the user list, but with seven built-in groups. Input rows Engineering and
    // users become Engineering, users, Administrators, ComposerUsers, Designers, Developers,
    // SecurityAdministrators and Guests. Users is skipped because matching here ignores case.
    private void setGroupProvisioningExclusionList(ValueCollectionList excludedGroups) throws Exception {
	ConfigurationTableCollection tableCollection = getConfigurationData();
	ConfigurationTable groupExclusionTable = tableCollection.getConfigurationTable(GroupProvisioningExclusionListConfigNames.TABLE);
    		groupExclusionTable.RemoveAllRows();
    		
		for(ValueCollection values : excludedGroups) {
		    final String groupName = values.getStringValue(GroupProvisioningExclusionListConfigNames.BRILABEX_GROUP_NAME);
		    addProvisioningExcludedGroup(groupExclusionTable, groupName);
		}
		
		// Inject default exclusions
	        addProvisioningExcludedGroup(groupExclusionTable, "Administrators");
	        addProvisioningExcludedGroup(groupExclusionTable, "ComposerUsers");
	        addProvisioningExcludedGroup(groupExclusionTable, "Designers");
	        addProvisioningExcludedGroup(groupExclusionTable, "Developers");
	        addProvisioningExcludedGroup(groupExclusionTable, "Users");
	        addProvisioningExcludedGroup(groupExclusionTable, "SecurityAdministrators");
	        addProvisioningExcludedGroup(groupExclusionTable, "Guests");
    }

    // Linear scan with equalsIgnoreCase, stopping at the first match; a name already present in
    // any letter case is logged at debug level instead of being added.
    private void addProvisioningExcludedGroup(InfoTable groups, String groupName) {
	boolean foundGroup = false;
	for(int i = 0; i < groups.getRowCount(); i++) {
	    String tempGroupName = groups.getRow(i).getStringValue(GroupProvisioningExclusionListConfigNames.BRILABEX_GROUP_NAME);
	    if(tempGroupName.equalsIgnoreCase(groupName))
		foundGroup = true;
	    if(foundGroup) break;
	}
	if(!foundGroup) {	    
	    ValueCollection vc = new ValueCollection();
	    vc.put(GroupProvisioningExclusionListConfigNames.BRILABEX_GROUP_NAME, new StringPrimitive(groupName));
	    groups.addRow(vc);
	    _seclogger.debug("Added [{}] to the group provisioning exclusion list.", groupName);
	}
	else {
	    _seclogger.debug("The group provisioning exclusion list already contains [{}]", groupName);
	}
    }

    @Override
    public void setEnabled(boolean value) {
	boolean isEnabled = isEnabledInSettings();
	super.setEnabled(isEnabled);
    }
    
    // If EnableSCIM is false, this returns false. If EnableSCIM is true and SSO is off, it returns
    // true. If both EnableSCIM and SSO are on, the result also needs the thread's SSO context to
    // report SCIM as enabled. Any exception on the way, including while reading settings, turns
    // into false.
    boolean isEnabledInSettings() {
	try {
	    final PlatformSettings.SCIMSettings scimSettings = PlatformSettings.getInstance().getSCIMSettings();
	    final boolean enableSCIM = scimSettings.getEnableSCIM();
	    if(enableSCIM) {
	    	if( PlatformSettings.getInstance().isSSOEnabled() ) {
		    if(ThreadLocalContext.getSSOContext().isSSOSCIMEnabled()) {
		    	return true;
		    }
		    else {
				_logger.error("Failed to get SCIM setting 'scimOAuthClientId', this is required settings. SCIMSubsystem cannot be started.");
				return false;
		    }
	    	}
	    	else {
	    		_logger.info("Non-SSO, SCIMSubsystem enabled is " + enableSCIM);
	    		return enableSCIM;
	    	}
	    }
	    else {
	    	_logger.info("Disabling SCIMSubsystem.");
	    	return false;
	    }
	}
	catch(Exception e) {
	    _logger.info("Failed to determine SCIM setting 'EnableSCIM' from Platform Settings, disabling SCIMSubsystem.");
	    return false;
	}
    }
    
    @Override
    public void setAutoStart(boolean value) {
	boolean autoStarted = isAutoStartInSettings();
	super.setAutoStart(autoStarted);
    }
    
    // Falls back to true when the settings cannot be read, so a read failure leaves auto start on,
    // the opposite of how enablement fails.
    private boolean isAutoStartInSettings() {
	try {
	    final PlatformSettings.SCIMSettings scimSettings = PlatformSettings.getInstance().getSCIMSettings();
	    return scimSettings.getAutoStart();
	}
	catch(Exception e) {
	    _logger.info("Failed to determine SCIM setting 'autoStart' from Platform Settings, using default value 'true'.");
	    return true;
	}
    }
    
    // A null observer is silently skipped.
    public void registerObserver(ISCIMSubsystemObserver observer) {
        if(observer != null) {
            _observers.put(observer, 1);
        }
    }

    /**
     * Returns the id map kept for users provisioned through SCIM.
     */
    public Map<String, String> getIdMap() {
	return this.idMap;
    }

    // Returns the live static map, not a copy; it is replaced as a whole on the next configuration
    // load.
    public static ConcurrentHashMap<String, String> getGroupMapping() {
	return _userGroupMapping;
    }

    @Override
    public void startSubsystem(ContextType contextType) throws Exception {
        for(ISCIMSubsystemObserver observer : _observers.keySet()) {
            observer.onSCIMSubsystemStart();
        }
    }

    @Override
    public void stopSubsystem(ContextType contextType) throws Exception {
        for(ISCIMSubsystemObserver observer : _observers.keySet()) {
            observer.onSCIMSubsystemStop();
        }
    }

    // The static getters return whatever the last load stored; all of them return null if no load
    // has run yet.
    public static String getUserDefaultDescription() {
        return SCIMSubsystem._userDefaultDescription;
    }

	public static String getUserDefaultProjectName() {
        return SCIMSubsystem._userDefaultProjectName;
    }

	public static String getUserDefaultHomeMashupName() {
        return SCIMSubsystem._userDefaultHomeMashupName;
    }

	public static String getUserDefaultMobileMashupName() {
        return SCIMSubsystem._userDefaultMobileMashupName;
    }

	public static TagCollection getUserDefaultTags() {
        return SCIMSubsystem._userDefaultTags;
    }
	
	// Reads the configuration table on every call instead of a cache, so changes saved by the
	// services apply at once. The match ignores case, so alice matches a row ALICE. A null name
	// never equals a row, so it reads as not excluded.
	public boolean isUserExcludedFromProvisioning(String userName) {
		boolean foundUser = false;
		
		ConfigurationTableCollection tableCollection = getConfigurationData();
	    	ConfigurationTable userExclusionTable = tableCollection.getConfigurationTable(UserProvisioningExclusionListConfigNames.TABLE);
	    	
	    	for(int i = 0; i < userExclusionTable.getRowCount(); i++) {
			String tempUserName = userExclusionTable.getRow(i).getStringValue(UserProvisioningExclusionListConfigNames.BRILABEX_USER_NAME);
			if(tempUserName.equalsIgnoreCase(userName)) {
				foundUser = true;
			}
			if(foundUser) 
				break;
		}

	    	return foundUser;
	}
	
	public static String getGroupDefaultDescription() {
		return SCIMSubsystem._groupDefaultDescription;
	}

	public static String getGroupDefaultProjectName() {
		return SCIMSubsystem._groupDefaultProjectName;
	}

	public static TagCollection getGroupDefaultTags() {
		return SCIMSubsystem._groupDefaultTags;
	}
	
	// Same lookup for groups: case-insensitive, read per call, and false for a null name or an
	// empty table.
	public boolean isGroupExcludedFromProvisioning(String groupName) {
		boolean foundGroup = false;
		
		ConfigurationTableCollection tableCollection = getConfigurationData();
	    	ConfigurationTable groupExclusionTable = tableCollection.getConfigurationTable(GroupProvisioningExclusionListConfigNames.TABLE);
	    	for(int i = 0; i < groupExclusionTable.getRowCount(); i++) {
			String tempGroupName = groupExclusionTable.getRow(i).getStringValue(GroupProvisioningExclusionListConfigNames.BRILABEX_GROUP_NAME);
			if(tempGroupName.equalsIgnoreCase(groupName)) {
				foundGroup = true;
			}
			if(foundGroup) 
				break;
		}
		return foundGroup;
    }
	
	/*
	 * Service and helper functions for persisting user provisioning defaults and provisioning exclusions.
	 */
	
	@BrilabexExtensionApiMethod(since = {8, 0})
	@BrilabexServiceDefinition(isLocalOnly = true, name ="GetProvisioningOptions", description="Returns Provisioning Options", category="SSO")
	@BrilabexServiceResult(name="result", description="User Provisioning Options", baseType = "INFOTABLE", aspects = {"dataShape:SCIMProvisioningOptions"})
	public InfoTable GetProvisioningOptions() throws Exception {

		// Every service in this block first checks that the calling account is administrative and
		// throws with STATUS_UNAUTHORIZED otherwise.
		SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
		if (!securityContext.isAdministrativeAccount()) {
			throw new InvalidRequestException("SetUserProvisioningDefaults may only be invoked by members of the Administrators group", 
				com.brilabex.common.RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
		}

		return this.GetConfigurationTable(UserProvisioningConfigNames.TABLE);
	}

	@BrilabexExtensionApiMethod(since = {8, 0})
	@BrilabexServiceDefinition(isLocalOnly = true, name="SetProvisioningOptions", description="Sets Provisioning Options", category="SSO")
	public void SetProvisioningOptions(
		@BrilabexServiceParameter(name = "provisioningOptions", description = "", baseType = "INFOTABLE", aspects = {"dataShape:SCIMProvisioningOptions"}) InfoTable provisioningOptions) throws Exception {

		SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
		if (!securityContext.isAdministrativeAccount()) {
			throw new InvalidRequestException("SetUserProvisioningDefaults may only be invoked by members of the Administrators group",
				com.brilabex.common.RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
		}

		this.SetConfigurationTable(UserProvisioningConfigNames.TABLE, provisioningOptions, true);
		
		// Reload configuration data
		onConfigurationChange();
	}
	
	@BrilabexServiceDefinition(name = "GetUserProvisioningExclusionList", description = "Return the User Provisioning Exclusion List", category = "SCIM")
	@BrilabexServiceResult(name = "result", description = "List of excluded users from provisioning", baseType = "INFOTABLE", aspects = {"dataShape:UserProvisioningExclusionList"})
	@BrilabexExtensionApiMethod(since = {8, 0, 0})
	public InfoTable GetUserProvisioningExclusionList() throws Exception {
		SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
		if(!securityContext.isAdministrativeAccount()) {
			throw new InvalidRequestException("SetUserProvisioningDefaults may only be invoked by members of the Administrators group", 
				com.brilabex.common.RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
	    	}
	    	
		return this.GetConfigurationTable(UserProvisioningExclusionListConfigNames.TABLE);
	}

	@BrilabexServiceDefinition(name="SetUserProvisioningExclusionList", description="Set the User Provisioning Exclusion List", category="SCIM")
	@BrilabexExtensionApiMethod(since = {8, 0, 0})
	public void SetUserProvisioningExclusionList(@BrilabexServiceParameter(name = "users", description = "The user provisioning user exclusion list to set", baseType = "INFOTABLE", aspects = {"dataShape:UserProvisioningExclusionList"}) InfoTable users) throws Exception {
    	
		SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
		if(!securityContext.isAdministrativeAccount()) {
			throw new InvalidRequestException("SetUserProvisioningExclusionList may only be invoked by members of the Administrators group", 
				com.brilabex.common.RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
		}

		if(users == null) {
			throw new InvalidRequestException("InfoTable did not contain ANY settings", 
				com.brilabex.common.RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}
    	
		// Don't allow for default exclusions to be removed from the result InfoTable
		addProvisioningExcludedUser(users, "Administrator");
		addProvisioningExcludedUser(users, "SuperUser");
		addProvisioningExcludedUser(users, "System");

		// Saved as a multi-row table, then reloaded so the exclusion cache and any session
		// termination see the new list.
		this.SetMultiRowConfigurationTable(UserProvisioningExclusionListConfigNames.TABLE, users, true);
		
		// Reload configuration data
		onConfigurationChange();
    }
	
	@BrilabexServiceDefinition(name = "GetUserProvisioningDefaults", description = "Return the User Provisioning User Default Settings", category = "SCIM")
	@BrilabexServiceResult(name = "result", description ="User Defaults", baseType = "INFOTABLE", aspects = {"dataShape:UserProvisioningDefaultSettings"})
	@BrilabexExtensionApiMethod(since = {8, 0, 0})
	public InfoTable GetUserProvisioningDefaults() throws Exception {
		SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
		if(!securityContext.isAdministrativeAccount()) {
			throw new InvalidRequestException("SetUserProvisioningDefaults may only be invoked by members of the Administrators group",
			com.brilabex.common.RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
		}

		return this.GetConfigurationTable(UserDefaultsConfigNames.TABLE);
    }
	
	@BrilabexServiceDefinition(name="SetUserProvisioningDefaults", description="Set the User Provisioning Defaults", category="SCIM")
	@BrilabexExtensionApiMethod(since = {8, 0, 0})
	public void SetUserProvisioningDefaults(@BrilabexServiceParameter(name = "userDefaults", description = "The user provisioning user defaults", baseType = "INFOTABLE", aspects = {"dataShape:UserProvisioningDefaultSettings"}) InfoTable userDefaults) throws Exception {

		SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
		if(!securityContext.isAdministrativeAccount()) {
			throw new InvalidRequestException("SetUserProvisioningDefaults may only be invoked by members of the Administrators group",
				com.brilabex.common.RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
		}

		if(userDefaults == null) {
			throw new InvalidRequestException("InfoTable did not contain ANY settings", 
				com.brilabex.common.RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
    	}
    	
    	this.SetConfigurationTable(UserDefaultsConfigNames.TABLE, userDefaults, true);
		
		// Reload configuration data
		onConfigurationChange();
    }

	@BrilabexServiceDefinition(name = "GetGroupProvisioningExclusionList", description = "Return the Group Provisioning Exclusion List", category = "SCIM")
	@BrilabexServiceResult(name = "result", description = "List of excluded group from provisioning", baseType = "INFOTABLE", aspects = {"dataShape:GroupProvisioningExclusionList"})
	@BrilabexExtensionApiMethod(since = {8, 0, 0})
	public InfoTable GetGroupProvisioningExclusionList() throws Exception {
		SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
		if(!securityContext.isAdministrativeAccount()) {
			throw new InvalidRequestException("SetUserProvisioningDefaults may only be invoked by members of the Administrators group",
				com.brilabex.common.RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
	    	}
	    	
	    	return this.GetConfigurationTable(GroupProvisioningExclusionListConfigNames.TABLE);
	}

	@BrilabexServiceDefinition(name = "SetGroupProvisioningExclusionList", description = "Set the Group Provisioning Exclusion List", category = "SCIM")
	@BrilabexExtensionApiMethod(since = {8, 0, 0})
	public void SetGroupProvisioningExclusionList(@BrilabexServiceParameter(name = "groups", description = "The group provisioning group exclusion list to set", baseType = "INFOTABLE", aspects = {"dataShape:GroupProvisioningExclusionList"}) InfoTable groups) throws Exception
	{
		SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
		if(!securityContext.isAdministrativeAccount()) {
			throw new InvalidRequestException("SetGroupProvisioningExclusionList may only be invoked by members of the Administrators group", 
				com.brilabex.common.RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
		}
 	
		if(groups == null) {
			throw new InvalidRequestException("InfoTable did not contain ANY settings", 
				com.brilabex.common.RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}
    	
		// Don't allow for default exclusions to be removed from the result InfoTable
		this.addProvisioningExcludedGroup(groups, "Administrators");
		this.addProvisioningExcludedGroup(groups, "ComposerUsers");
		this.addProvisioningExcludedGroup(groups, "Designers");
		this.addProvisioningExcludedGroup(groups, "Developers");
		this.addProvisioningExcludedGroup(groups, "Users");
		this.addProvisioningExcludedGroup(groups, "SecurityAdministrators");
		this.addProvisioningExcludedGroup(groups, "Guests");

		this.SetMultiRowConfigurationTable(GroupProvisioningExclusionListConfigNames.TABLE, groups, true);
		
		// Reload configuration data
		onConfigurationChange();
	}

	@BrilabexServiceDefinition(name = "GetGroupProvisioningDefaults", description = "Return the Group Provisioning Group Default Settings", category = "SCIM")
	@BrilabexServiceResult(name = "result", description = "Group Defaults", baseType = "INFOTABLE", aspects = { "dataShape:GroupProvisioningDefaultSettings" })
	@BrilabexExtensionApiMethod(since = {8, 0, 0})
	public InfoTable GetGroupProvisioningDefaults() throws Exception
	{
		SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
		if(!securityContext.isAdministrativeAccount()) {
			throw new InvalidRequestException("SetGroupProvisioningDefaults may only be invoked by members of the Administrators group",
				com.brilabex.common.RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
	    	}

 		return this.GetConfigurationTable(GroupDefaultsConfigNames.TABLE);
	}

	@BrilabexServiceDefinition(name="SetGroupProvisioningDefaults", description="Set the Group Provisioning Defaults", category="SCIM")
	@BrilabexExtensionApiMethod(since = {8, 0, 0})
	public void SetGroupProvisioningDefaults(@BrilabexServiceParameter(name = "groupDefaults", description = "The group provisioning group defaults", baseType = "INFOTABLE", aspects = {"dataShape:GroupProvisioningDefaultSettings"}) InfoTable groupDefaults) throws Exception {
		SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
		if(!securityContext.isAdministrativeAccount()) {
			throw new InvalidRequestException("SetGroupProvisioningDefaults may only be invoked by members of the Administrators group",
				com.brilabex.common.RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
		}

		if(groupDefaults == null) {
			throw new InvalidRequestException("InfoTable did not contain ANY settings", 
				com.brilabex.common.RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}

		this.SetConfigurationTable(GroupDefaultsConfigNames.TABLE, groupDefaults, true);

		// Reload configuration data
		onConfigurationChange();
    }
	@BrilabexExtensionApiMethod(since = {8, 0})
	@BrilabexServiceDefinition(isLocalOnly = true, name="SetProvisioningUserGroupMappings", description="Sets group mappings between the Identity Provider and Brilabex", category="SSO")
	public void SetProvisioningUserGroupMappings(
		@BrilabexServiceParameter(name = "groupMappings", description = "User Provisioning group mappings", baseType = "INFOTABLE", aspects = {"dataShape:UserProvisioningUserGroupMappings"}) InfoTable groupMappings) throws Exception {

		SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
		if (!securityContext.isAdministrativeAccount()) {
			throw new InvalidRequestException("SetGroupProvisioningDefaults may only be invoked by members of the Administrators group",
				com.brilabex.common.RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
		}

		SimplifiedConcurrentHashMap<String, String> tempGroupMappings = new SimplifiedConcurrentHashMap<String, String>();
		// RowCount returns a double, and the int index is compared against it directly.
		double rowCount = groupMappings.RowCount();
		for(int i = 0; i < rowCount; i++) {
		    ValueCollection currentRow = groupMappings.getRow(i);
		    validateGroupMappingConfiguration(tempGroupMappings, currentRow);
		}

		// After saving, the reload replaces the static group map with these rows.
		this.SetMultiRowConfigurationTable(IdPGroupMappingNames.TABLE, groupMappings, true);
		onConfigurationChange();
	}


	@BrilabexExtensionApiMethod(since = {8, 0})
	@BrilabexServiceDefinition(isLocalOnly = true, name="GetProvisioningUserGroupMappings", description="Returns group mappings between the Identity Provider and Brilabex", category="SSO")
	@BrilabexServiceResult(name="result", description="User Provisioning group mappings", baseType = "INFOTABLE", aspects = {"dataShape:UserProvisioningUserGroupMappings"})
	public InfoTable GetProvisioningUserGroupMappings() throws Exception {
		SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
		if (!securityContext.isAdministrativeAccount()) {
			throw new InvalidRequestException("SetGroupProvisioningDefaults may only be invoked by members of the Administrators group",
				com.brilabex.common.RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
		}

		return this.GetConfigurationTable(IdPGroupMappingNames.TABLE);
	}

	@Override
	public void migrateHomeMashup(boolean persist) throws Exception {
		migrateHomeMashup(persist, "SCIMSubsystem");
	}

	// Runs only when the platform version in systemInformation is below 8.4.0, persist is true and
	// the subsystem has an ID. It then writes the EnableSCIM setting into the stored subsystem
	// model and calls setEnabled. setEnabled ignores its argument and applies isEnabledInSettings,
	// which also takes SSO into account. Any error is logged and not rethrown, so migration goes
	// on.
	public void migrate(ValueCollection systemInformation, boolean persist) throws Exception {
		if (!BrilaBexServer.isPlatformVersionGreaterOrEqualTo(systemInformation, 8, 4, 0)) {

			if (persist) {

				if (this.hasID()) {
					try {
						boolean enabled = PlatformSettings.getInstance().getSCIMSettings().getEnableSCIM();
						PlatformSubsystem.getModelProvider().getSubsystemModelProvider().setEnabled(this.getID(), enabled);
						this.setEnabled(enabled);
					} catch (Exception eRemove) {
						LogUtilities.logExceptionDetails(this.getClass(), eRemove);
						_seclogger.error("Error occurred migrating the SCIMSubsystem");
					}
				}
			}
		}
	}
}
