/*
 * Defines the fixed set of audit category tokens, each built from one shared localization prefix,
 * and static helpers that list them, translate them into display text, pair them with metric
 * descriptors and choose one for an entity type. Translation goes through the two
 * getFormattedString overloads, which both fall back to the raw token, so callers always get a
 * non-empty label as long as the token itself is non-empty. The three list methods and the metric
 * map each name all seventeen categories explicitly and in the same order, so they hold no shared
 * state and are rebuilt on every call.
 */
package com.brilabex.system.subsystems.audit.data;

import com.brilabex.metrics.MetricInfo;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.resources.localization.RuntimeLocalizationFunctions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The AuditCategory enumerates the different categories into which an
 * Audit Entry can be entered.
 */
public class AuditCategory {
    /**
	 * Prefix shared by the localization tokens of all categories.
	 */
    public static final String LOCALIZATION_TOKEN_PREFIX ="audit.AuditCategory.";
    
    /**
     * Each constant is the raw token rather than display text, for example AUDIT is
     * "audit.AuditCategory.Audit"; the lists, the metric map and forEntityType below name these
     * fields one by one, so a new category appears in them only once it is added to each.
     */
    public static final String AUDIT = LOCALIZATION_TOKEN_PREFIX + "Audit";
    public static final String ANALYTICS = LOCALIZATION_TOKEN_PREFIX + "Analytics";
    public static final String AUTHENTICATION = LOCALIZATION_TOKEN_PREFIX + "Authentication";
    public static final String COLLABORATION = LOCALIZATION_TOKEN_PREFIX + "Collaboration";
    public static final String DATA_MANAGEMENT = LOCALIZATION_TOKEN_PREFIX + "DataManagement";
    public static final String DATA_STORAGE = LOCALIZATION_TOKEN_PREFIX + "DataStorage";
    public static final String DEVICE_COMMUNICATION = LOCALIZATION_TOKEN_PREFIX + "DeviceCommunication";
    public static final String FILE_TRANSFER = LOCALIZATION_TOKEN_PREFIX + "FileTransfer";
    public static final String IMPORT_EXPORT = LOCALIZATION_TOKEN_PREFIX + "ImportExport";
    public static final String LIFECYCLE = LOCALIZATION_TOKEN_PREFIX + "Lifecycle";
    public static final String MODELING = LOCALIZATION_TOKEN_PREFIX + "Modeling";
    public static final String REMOTE_ACCESS = LOCALIZATION_TOKEN_PREFIX + "RemoteAccess";
    public static final String SECURITY_CONFIGURATION = LOCALIZATION_TOKEN_PREFIX + "SecurityConfiguration";
    public static final String SYSTEM = LOCALIZATION_TOKEN_PREFIX + "System";
    public static final String VISUALIZATION = LOCALIZATION_TOKEN_PREFIX + "Visualization";
    public static final String SOFTWARE_MANAGEMENT = LOCALIZATION_TOKEN_PREFIX + "SoftwareManagement";
    public static final String THING_GROUP_MEMBERSHIPS = LOCALIZATION_TOKEN_PREFIX + "ThingGroupMemberships";    
    
    /**
     * Returns the localized text for the given audit category token. Falls back to the
     * token itself when no localization is found or the lookup fails.
     *
     * @param	auditEntryCategory the audit category localization token.
     *
     * @return	The localized category text, or the token itself.
     *
     */
    public static String getFormattedString(String auditEntryCategory) {
    	String formattedTokenString;
    	
    	try {
    		// Asks the runtime localization functions for the effective text of the token in the
    		// default table.
    		formattedTokenString = RuntimeLocalizationFunctions.getEffectiveToken(auditEntryCategory);
    		// A result of "???" is treated as a failed lookup, so the caller gets back the token
    		// itself, e.g. "audit.AuditCategory.Modeling", instead of that placeholder.
    		if (formattedTokenString.equals("???")) {
    			formattedTokenString = auditEntryCategory;
    		}
    	}
    	catch (Exception ex) {
    		// Any exception from the lookup, including a NullPointerException from calling equals
    		// on a null result, is swallowed and also yields the token, so this method does not
    		// throw for a non-null token.
    		formattedTokenString = auditEntryCategory;
    	}
    	
    	return formattedTokenString;
    }
    
    /**
     * Overloaded version of the {@link AuditCategory#getFormattedString(String)} which accepts
     * an additional parameter of localization table.
     * 
     * @param auditEntryCategory the audit category localization token
     * @param localizationTable name of the localization table to look the token up in
     */
    public static String getFormattedString(String auditEntryCategory, String localizationTable) {
    	String formattedTokenString;
    	
    	try {
    		// The localization table name is passed as the first argument and the token as the
    		// second; the "???" check and the exception fallback then behave exactly as in the
    		// single-argument overload.
    		formattedTokenString = RuntimeLocalizationFunctions.getEffectiveTokenForLanguage(localizationTable, auditEntryCategory);
    		if (formattedTokenString.equals("???")) {
    			formattedTokenString = auditEntryCategory;
    		}
    	}
    	catch (Exception ex) {
    		formattedTokenString = auditEntryCategory;
    	}
    	
    	return formattedTokenString;
    }

    /**
     * Builds a new mutable list of the display texts of all seventeen categories in declaration
     * order, using the default localization, so an untranslated category appears as its raw token.
     */
    public static List<String> getLocalizedAuditCategories() {
    	List<String> localizedAuditCategories = new ArrayList<String>();
    	localizedAuditCategories.add(getFormattedString(AUDIT));
    	localizedAuditCategories.add(getFormattedString(ANALYTICS));
    	localizedAuditCategories.add(getFormattedString(AUTHENTICATION));
    	localizedAuditCategories.add(getFormattedString(COLLABORATION));
    	localizedAuditCategories.add(getFormattedString(DATA_MANAGEMENT));
    	localizedAuditCategories.add(getFormattedString(DATA_STORAGE));
    	localizedAuditCategories.add(getFormattedString(DEVICE_COMMUNICATION));
    	localizedAuditCategories.add(getFormattedString(FILE_TRANSFER));
    	localizedAuditCategories.add(getFormattedString(IMPORT_EXPORT));
    	localizedAuditCategories.add(getFormattedString(LIFECYCLE));
    	localizedAuditCategories.add(getFormattedString(MODELING));
    	localizedAuditCategories.add(getFormattedString(REMOTE_ACCESS));
    	localizedAuditCategories.add(getFormattedString(SECURITY_CONFIGURATION));
    	localizedAuditCategories.add(getFormattedString(SYSTEM));
    	localizedAuditCategories.add(getFormattedString(VISUALIZATION));
    	localizedAuditCategories.add(getFormattedString(SOFTWARE_MANAGEMENT));
    	localizedAuditCategories.add(getFormattedString(THING_GROUP_MEMBERSHIPS));
    	return localizedAuditCategories;
    }
    
    /**
     * Same seventeen categories in the same order as getLocalizedAuditCategories, but each is
     * looked up in the given localization table through the two-argument overload.
     */
    public static List<String> getAuditCategories(String localizationTable) {
    	List<String> localizedAuditCategories = new ArrayList<String>();
    	localizedAuditCategories.add(getFormattedString(AUDIT, localizationTable));
    	localizedAuditCategories.add(getFormattedString(ANALYTICS, localizationTable));
    	localizedAuditCategories.add(getFormattedString(AUTHENTICATION, localizationTable));
    	localizedAuditCategories.add(getFormattedString(COLLABORATION, localizationTable));
    	localizedAuditCategories.add(getFormattedString(DATA_MANAGEMENT, localizationTable));
    	localizedAuditCategories.add(getFormattedString(DATA_STORAGE, localizationTable));
    	localizedAuditCategories.add(getFormattedString(DEVICE_COMMUNICATION, localizationTable));
    	localizedAuditCategories.add(getFormattedString(FILE_TRANSFER, localizationTable));
    	localizedAuditCategories.add(getFormattedString(IMPORT_EXPORT, localizationTable));
    	localizedAuditCategories.add(getFormattedString(LIFECYCLE, localizationTable));
    	localizedAuditCategories.add(getFormattedString(MODELING, localizationTable));
    	localizedAuditCategories.add(getFormattedString(REMOTE_ACCESS, localizationTable));
    	localizedAuditCategories.add(getFormattedString(SECURITY_CONFIGURATION, localizationTable));
    	localizedAuditCategories.add(getFormattedString(SYSTEM, localizationTable));
    	localizedAuditCategories.add(getFormattedString(VISUALIZATION, localizationTable));
    	localizedAuditCategories.add(getFormattedString(SOFTWARE_MANAGEMENT, localizationTable));
    	localizedAuditCategories.add(getFormattedString(THING_GROUP_MEMBERSHIPS, localizationTable));

    	return localizedAuditCategories;
    }
    

	/**
	 * Returns the raw tokens themselves, unlocalized, in the same order as both localized lists,
	 * so index i in this list and in either localized list refer to the same category.
	 */
	public static List<String> getAuditCategories() {
    	List<String> auditCategories = new ArrayList<String>();
    	auditCategories.add(AUDIT);
    	auditCategories.add(ANALYTICS);
    	auditCategories.add(AUTHENTICATION);
    	auditCategories.add(COLLABORATION);
    	auditCategories.add(DATA_MANAGEMENT);
    	auditCategories.add(DATA_STORAGE);
    	auditCategories.add(DEVICE_COMMUNICATION);
    	auditCategories.add(FILE_TRANSFER);
    	auditCategories.add(IMPORT_EXPORT);
    	auditCategories.add(LIFECYCLE);
    	auditCategories.add(MODELING);
    	auditCategories.add(REMOTE_ACCESS);
    	auditCategories.add(SECURITY_CONFIGURATION);
    	auditCategories.add(SYSTEM);
    	auditCategories.add(VISUALIZATION);
    	auditCategories.add(SOFTWARE_MANAGEMENT);
    	auditCategories.add(THING_GROUP_MEMBERSHIPS);
    	return auditCategories;
    }
	
    /**
     * Returns a Map of AuditCategory Strings to MetricInfo.
     */
    public static java.util.Map<String, MetricInfo> getAuditCategoryMetricInfoMap()  {
		// A fresh ConcurrentHashMap is built on each call, so callers may modify the result
		// without affecting other callers; keys are raw tokens, not localized text.
		java.util.Map<String, MetricInfo> auditCategoryMap = new ConcurrentHashMap<String, MetricInfo>();
		auditCategoryMap.put(AUDIT, MetricInfo.AUDIT_CATEGORY_AUDIT);
		auditCategoryMap.put(ANALYTICS, MetricInfo.AUDIT_CATEGORY_ANALYTICS);
		auditCategoryMap.put(AUTHENTICATION, MetricInfo.AUDIT_CATEGORY_AUTHENTICATION);
		auditCategoryMap.put(COLLABORATION, MetricInfo.AUDIT_CATEGORY_COLLABORATION);
		auditCategoryMap.put(DATA_MANAGEMENT, MetricInfo.AUDIT_CATEGORY_DATA_MANAGEMENT);
		auditCategoryMap.put(DATA_STORAGE, MetricInfo.AUDIT_CATEGORY_DATA_STORAGE);
		auditCategoryMap.put(DEVICE_COMMUNICATION, MetricInfo.AUDIT_CATEGORY_DEVICE_COMMUNICATION);
		auditCategoryMap.put(FILE_TRANSFER, MetricInfo.AUDIT_CATEGORY_FILE_TRANSFER);
		auditCategoryMap.put(IMPORT_EXPORT, MetricInfo.AUDIT_CATEGORY_IMPORT_EXPORT);
		auditCategoryMap.put(LIFECYCLE, MetricInfo.AUDIT_CATEGORY_LIFECYCLE);
		auditCategoryMap.put(MODELING, MetricInfo.AUDIT_CATEGORY_MODELING);
		auditCategoryMap.put(REMOTE_ACCESS, MetricInfo.AUDIT_CATEGORY_REMOTE_ACCESS);
		auditCategoryMap.put(SECURITY_CONFIGURATION, MetricInfo.AUDIT_CATEGORY_SECURITY_CONFIGURATION);
		auditCategoryMap.put(SYSTEM, MetricInfo.AUDIT_CATEGORY_SYSTEM);
		auditCategoryMap.put(VISUALIZATION, MetricInfo.AUDIT_CATEGORY_VISUALIZATION);
		// SOFTWARE_MANAGEMENT is the one key whose metric descriptor name does not repeat the
		// category name.
		auditCategoryMap.put(SOFTWARE_MANAGEMENT, MetricInfo.AUDIT_CATEGORY_SCM);
		auditCategoryMap.put(THING_GROUP_MEMBERSHIPS, MetricInfo.AUDIT_CATEGORY_THING_GROUP_MEMBERSHIPS);
		
		return auditCategoryMap;
    }
    
    /**
     * Chooses a category for a relationship entity type; for example DataTable, Stream and
     * ValueStream all give DATA_STORAGE, and Mashup gives VISUALIZATION.
     */
    public static String forEntityType (RelationshipTypes.BrilabexRelationshipTypes entityType) {
    	// Switching on a null entityType throws NullPointerException before any case is tested, so
    	// callers must pass a non-null type.
    	switch (entityType)		{
    	case Group : return SECURITY_CONFIGURATION;
    	case LocalizationTable: return SYSTEM;
    	case DataTable : return DATA_STORAGE;
    	case Stream : return DATA_STORAGE;
    	case ValueStream : return DATA_STORAGE;
    	case DataTagVocabulary : return DATA_STORAGE;
    	case Mashup : return VISUALIZATION;
    	case Menu : return VISUALIZATION;
    	case MediaEntity : return VISUALIZATION;
    	case StyleDefinition : return VISUALIZATION;
    	case StyleTheme : return VISUALIZATION;
    	case Widget : return VISUALIZATION;
    	case Resource : return SYSTEM;        
    	case Subsystem : return SYSTEM;
    	case Wiki : return COLLABORATION;
    	// AuditEntries has no return of its own and shares the AUDIT result with AuditEntry.
    	case AuditEntries : // Fall through
    	case AuditEntry : return AUDIT;
    	case Blog : return COLLABORATION;
    	case Dashboard : return VISUALIZATION;
    	case User : return SECURITY_CONFIGURATION;
    	case Log : return SYSTEM;
    	case PersistenceProvider : return DATA_STORAGE;
    	case PersistenceProviderPackage : return DATA_STORAGE;
    	case Organization : return SECURITY_CONFIGURATION;
    	case DirectoryService : return SECURITY_CONFIGURATION;
    	case Authenticator : return SECURITY_CONFIGURATION;
    	case ApplicationKey : return SECURITY_CONFIGURATION;
    	case StateDefinition : return VISUALIZATION;
    	
    	// Any entity type not listed above, including any constant later added to the enum, is
    	// classed as MODELING.
    	default : return MODELING;
    	}
    }
}
