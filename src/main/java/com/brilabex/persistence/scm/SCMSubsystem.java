/*
 * Exposes storage of SCM entries as subsystem services backed by one SCMEngine. Initialization
 * runs only when the configured persistence provider belongs to the Postgres provider package. It
 * resolves the provider name, falling back to the platform default and saving it, and then builds
 * the engine once into an atomic reference. Each entry service first checks the caller's security
 * context outside its try block. It then builds an SCMQueryCriteria, or converts an InfoTable into
 * ISCMEntry objects, calls the engine, and converts any result list back into an InfoTable. Engine
 * failures are logged and replaced by a generic exception that names the service.
 */
package com.brilabex.persistence.scm;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.datashape.DataShape;
import com.brilabex.entities.utils.EntityUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinitions;
import com.brilabex.metadata.annotations.BrilabexDataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexFieldDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.persistence.provider.PersistenceProviderManager;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.system.subsystems.Subsystem;
import com.brilabex.system.subsystems.SubsystemSingleton;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * The SCM settings table has a single read-only field: the persistence provider name, which
 * defaults to BrilabexPersistenceProvider.
 */
@BrilabexConfigurationTableDefinitions(tables = {
	@BrilabexConfigurationTableDefinition(
		name        = SCMSubsystem.SCMSettings.SCM_SETTINGS,
		description = "SCM Subsystem Settings",
		dataShape   = @BrilabexDataShapeDefinition(
			fields = {
				@BrilabexFieldDefinition(
					name                  = SCMSubsystem.SCMSettings.SCM_PERSISTENCE_PROVIDER,
					description           = "The Persistence Provider where scm  entries will be stored.",
					baseType              = "PERSISTENCEPROVIDERNAME",
					aspects               = {
						"isReadOnly:true",
						"defaultValue:BrilabexPersistenceProvider",
						"friendlyName:SCM Persistence Provider"
					}
				),
			}
		)
	)
})
public class SCMSubsystem extends Subsystem {
	// Service failures go to the application log; authorization denials go to the error log below.
	private static final Logger APPLICATION_LOG = LogUtilities.getInstance().getApplicationLogger(SCMSubsystem.class);
	private static final Logger ERROR_LOG = LogUtilities.getInstance().getErrorLogger(SCMSubsystem.class);
	// Holds the single instance that getSubsystemInstance returns.
	private static final SubsystemSingleton<SCMSubsystem> singleton = new SubsystemSingleton<>(SCMSubsystem.class);

	// These service names feed both the service annotations and the authorization and error
	// messages, so each service's annotation name matches the name reported when it is denied or
	// fails.
	private static final String GET_ENTRY_COUNT = "GetEntryCount";
	private static final String GET_ENTRY_COUNT_WITH_QUERY = "GetEntryCountWithQuery";
	private static final String IS_SCM_SUBSYSTEM_ENABLED = "IsSCMSubsystemEnabled";
	private static final String QUERY_ENTRIES = "QueryEntries";
	private static final String GET_HISTORY = "GetHistory";
	private static final String ADD_ENTRIES = "AddEntries";
	private static final String UPDATE_ENTRIES ="UpdateEntries";
	private static final String DELETE_ENTRIES = "DeleteEntries";
	// Group names checked by the authorization helpers at the end of the class.
	private static final String TW_RSM_ADMIN = "TW.RSM.Admin";
	private static final String IS_REQUIRED = "isRequired:true";
	private static final String TW_RSM_REMOTE_SERVICES = "TW.RSM.RemoteServices";
	// Marks every entry service below as private in its service definition; IsSCMSubsystemEnabled
	// is the only SCM service without it.
	private static final boolean IS_PRIVATE = true;

	// Stays null until createSCMEngine succeeds, and also when initialization skips engine
	// creation because persistence is not supported.
	private final AtomicReference<SCMEngine> scmEngineRef = new AtomicReference<>();
	// Filled by initializeSCMPersistenceProvider and then passed to the engine and its data
	// provider; it is null until that runs.
	private String persistenceProviderName;

	public static SCMSubsystem getSubsystemInstance() {
		return singleton.getInstance();
	}

	// If two threads get past the null check together, both build an engine, but compareAndSet
	// stores only the first and the other is dropped. Any failure is wrapped in
	// IllegalStateException, which propagates out of initializeSubsystem.
	private void createSCMEngine() {
		try {
			SCMEngine scmEngine = this.scmEngineRef.get();
			if (scmEngine == null) {
				this.scmEngineRef.compareAndSet(null, SCMEngine.createInstance(this.getID(), this.getName(), this.persistenceProviderName, SCMDataProvider.getInstance(this.persistenceProviderName)));
			}
		} catch (Exception e) {
			String msg = "Unable to create scmEngine:";
			throw new IllegalStateException(msg, e);
		}
	}

	// Returns null when no engine was created, so a service that calls into it throws inside its
	// try block and reports the generic service failure.
	private SCMEngine getSCMEngine() {
		return this.scmEngineRef.get();
	}

	@Override
	@BrilabexServiceDefinition(
			name = "Start",
			description = "Starts the sub-system",
			category = "Lifecycle"
	)
	public void Start() throws InvalidRequestException {
		// Both lifecycle services always reject the call with a method-not-allowed status, so this
		// subsystem cannot be started or stopped through them.
		throw new InvalidRequestException("Start is not supported on this Subsystem!", RESTAPIConstants.StatusCode.STATUS_METHOD_NOT_ALLOWED);
	}

	@Override
	@BrilabexServiceDefinition(
			name = "Stop",
			description = "Stops the sub-system",
			category = "Lifecycle"
	)
	public void Stop() throws InvalidRequestException {
		throw new InvalidRequestException("Stop is not supported on this Subsystem!", RESTAPIConstants.StatusCode.STATUS_METHOD_NOT_ALLOWED);
	}

	@Override
	protected void initializeSubsystem() throws Exception {
		// The support check reads the stored SCMSettings value as it is at this moment, before
		// initializeSCMPersistenceProvider can fill in a default.
		if (this.validatePersistenceSupported()) {
			super.initializeSubsystem();
			// The provider name must be resolved before createSCMEngine, because the engine and
			// its data provider are both built from it.
			this.initializeSCMPersistenceProvider();
			this.createSCMEngine();
		}
	}

	private void initializeSCMPersistenceProvider() {
		try {
			this.persistenceProviderName = this.getSCMPersistenceProviderName();
			if (this.persistenceProviderName == null || this.persistenceProviderName.isEmpty()) {
				// A blank stored name is replaced by the platform default, written back into
				// SCMSettings and persisted, so later reads of the setting see a real provider.
				this.persistenceProviderName = this.getDefaultPersistenceProvider();
				this.getConfigurationData().setValue("SCMSettings", "SCMPersistenceProvider", this.persistenceProviderName);
				this.persistConfigurationTables();
			}
		} catch (Exception e) {
			// Failures are only logged, so initialization continues into createSCMEngine with
			// whatever name was set, possibly null if the lookup itself failed.
			APPLICATION_LOG.error("Unable to get Persistence Provider", e);
		}

	}

	private String getDefaultPersistenceProvider() throws Exception {
		return PlatformSubsystem.getSubsystemInstance().GetDefaultDataPersistenceProviderName();
	}

	private String getSCMPersistenceProviderName() {
		// Maps a null setting to an empty string, so the caller's isEmpty check covers both the
		// unset and the blank case.
		String name = (String)this.getConfigurationSetting("SCMSettings", "SCMPersistenceProvider");
		if (name == null) {
			name = "";
		}

		return name;
	}

	@BrilabexServiceDefinition(
		name = IS_SCM_SUBSYSTEM_ENABLED,
		description = "Return true if Subsystem is supported for SCM",
		category = "SCM"
	)
	@BrilabexServiceResult(
		name = "result",
		description = "Return true if Subsystem is supported for SCM",
		baseType = "BOOLEAN"
	)
	public boolean IsSCMSubsystemEnabled() throws Exception {
		// Uses the same check that gates initialization, so a true result means the engine was
		// eligible to be built at startup if the setting has not changed since.
		return validatePersistenceSupported();
	}

	@BrilabexServiceDefinition(
		name = GET_ENTRY_COUNT,
		description = "Returns the number of entries by type",
		category = "SCM",
		isPrivate = IS_PRIVATE
	)
	@BrilabexServiceResult(
		name = "result",
		description = "Number of entries by type",
		baseType = "NUMBER"
	)
	public long GetEntryCount(
		@BrilabexServiceParameter(
			name = "type",
			description = "type of entries",
			baseType = "STRING",
			aspects = {IS_REQUIRED}
		) String type
	) throws Exception {
		// The authorization check sits outside the try block, so its security exception reaches
		// the caller unchanged instead of being replaced by the generic service error.
		checkSCMSubsystemServiceInvokeAuthorization(GET_ENTRY_COUNT);
		try {
			// Counts by type alone, passing null for the filter values, query and trailing
			// argument.
			return this.getSCMEngine().getEntryCount(SCMEngine.generateQueryCriteria(type,null,null,true,null));
		} catch (Exception e) {
			APPLICATION_LOG.error(e.getMessage(), e);
			// The caller gets only the formatted message, for example "SCM Service GetEntryCount
			// failed, please see logs for more information", while the real cause goes to the
			// application log.
			throw new Exception(String.format(SCM_SERVICE_ERROR, GET_ENTRY_COUNT));
		}
	}

	@BrilabexServiceDefinition(
		name = GET_ENTRY_COUNT_WITH_QUERY,
		description = "Returns the number of entries by type",
		category = "SCM",
		isPrivate = IS_PRIVATE
	)
	@BrilabexServiceResult(
		name = "result",
		description = "Number of entries by type",
		baseType = "NUMBER"
	)
	public long GetEntryCountWithQuery(
		@BrilabexServiceParameter(
			name = "type",
			description = "type of entries",
			baseType = "STRING",
			aspects = {IS_REQUIRED}
		) String type,
		@BrilabexServiceParameter(
			name = "queryByValues",
			description = "values for query",
			baseType = "INFOTABLE"
		) InfoTable queryByValues,
		@BrilabexServiceParameter(
			name = "query",
			description = "json object of query",
			baseType = "QUERY"
		) JSONObject query
	) throws Exception {
		checkSCMSubsystemServiceInvokeAuthorization(GET_ENTRY_COUNT_WITH_QUERY);
		try {
			// Same count as GetEntryCount, but the filter values and JSON query are passed
			// through, either of which may be null.
			return this.getSCMEngine().getEntryCount(SCMEngine.generateQueryCriteria(type,queryByValues,query,true,null));
		} catch (Exception e) {
			APPLICATION_LOG.error(e.getMessage(), e);
			throw new Exception(String.format(SCM_SERVICE_ERROR, GET_ENTRY_COUNT_WITH_QUERY));
		}
	}

	@BrilabexServiceDefinition(
		name = QUERY_ENTRIES,
		description = "Query entries from table",
		category = "SCM",
		isPrivate = IS_PRIVATE
	)
	@BrilabexServiceResult(
		name = "result",
		description = "Entries by type",
		baseType = "INFOTABLE"
	)
	public InfoTable QueryEntries(
		@BrilabexServiceParameter(
			name = "type",
			description = "type of entries",
			baseType = "STRING",
			aspects = {IS_REQUIRED}
		) String type,
		@BrilabexServiceParameter(
			name = "queryByValues",
			description = "values for query",
			baseType = "INFOTABLE"
		) InfoTable queryByValues,
		@BrilabexServiceParameter(
			name = "query",
			description = "json object of query",
			baseType = "QUERY"
		) JSONObject query,
		@BrilabexServiceParameter(
			name = "limit",
			description = "number of records to fetch",
			baseType = "LONG",
			aspects = {"defaultValue:500"}
		) Long limit,
		@BrilabexServiceParameter(
			name = "dataShape",
			description = "Data shape",
			baseType = "DATASHAPENAME"
		) String dataShape) throws
		Exception {
		checkSCMSubsystemServiceInvokeAuthorization(QUERY_ENTRIES);
		try {
			// This criteria overload takes the limit as given; the default of 500 comes only from
			// the parameter aspect, so a direct Java caller passing null passes null to the
			// engine.
			List<ISCMEntry> entryList = this.getSCMEngine().queryEntries(SCMEngine.generateQueryCriteria(type, queryByValues, query, limit));
			InfoTable result = generateInfoTableFromISCMEntryList(entryList);
			// The data shape is optional; a blank name keeps the shape produced by the conversion,
			// and a name that matches no data shape raises IllegalArgumentException, which
			// surfaces as the generic QueryEntries failure.
			if(StringUtils.isNotBlank(dataShape)) {
				result.setDataShape(getDataShapeDefinition(dataShape));
			}
			return result;
		} catch (Exception e) {
			APPLICATION_LOG.error(e.getMessage(), e);
			throw new Exception(String.format(SCM_SERVICE_ERROR, QUERY_ENTRIES));
		}
	}

	@BrilabexServiceDefinition(
		name = GET_HISTORY,
		description = "Get entries from history",
		category = "SCM",
		isPrivate = IS_PRIVATE
	)
	@BrilabexServiceResult(
		name = "result",
		description = "Return entries from history",
		baseType = "INFOTABLE"
	)
	public InfoTable GetHistory(
		@BrilabexServiceParameter(
			name = "type",
			description = "type of entries",
			baseType = "STRING",
			aspects = {IS_REQUIRED}
		) String type,
		@BrilabexServiceParameter(
			name = "queryByValues",
			description = "values for query",
			baseType = "INFOTABLE"
		) InfoTable queryByValues,
		@BrilabexServiceParameter(
			name = "query",
			description = "json object of query",
			baseType = "QUERY"
		) JSONObject query,
		@BrilabexServiceParameter(
			name = "limit",
			description = "query limit",
			baseType = "LONG",
			aspects = {"defaultValue:500"}
		) Long limit,
		@BrilabexServiceParameter(
			name = "dataShape",
			description = "Data shape",
			baseType = "DATASHAPENAME"
		) String dataShape) throws
		Exception {
		checkSCMSubsystemServiceInvokeAuthorization(GET_HISTORY);
		try {
			// Live tables are read from their history counterparts
			if(SCMEnums.SCMTable.SCM_DEPLOYMENT.getTableKey().equals(type)) {
				// For example, a type equal to the SCM_DEPLOYMENT key is queried as the
				// SCM_DEPLOYMENT_HISTORY key, and SCM_DELIVERY_TARGET maps the same way; every
				// other type, including the history keys themselves, passes through unchanged.
				type = SCMEnums.SCMTable.SCM_DEPLOYMENT_HISTORY.getTableKey();
			} else if(SCMEnums.SCMTable.SCM_DELIVERY_TARGET.getTableKey().equals(type)) {
				type = SCMEnums.SCMTable.SCM_DELIVERY_TARGET_HISTORY.getTableKey();
			}
			SCMQueryCriteria sCMQueryCriteria = SCMEngine.generateQueryCriteria(type, queryByValues, query, limit);
			List<ISCMEntry> entryList = this.getSCMEngine().queryEntries(sCMQueryCriteria);
			InfoTable result = generateInfoTableFromISCMEntryList(entryList);
			if(StringUtils.isNotBlank(dataShape)) {
				result.setDataShape(getDataShapeDefinition(dataShape));
			}
			return result;
		} catch (Exception e) {
			APPLICATION_LOG.error(e.getMessage(), e);
			throw new Exception(String.format(SCM_SERVICE_ERROR, GET_HISTORY));
		}
	}

	@BrilabexServiceDefinition(
		name = DELETE_ENTRIES,
		description = "Delete entries from table",
		category = "SCM",
		isPrivate = IS_PRIVATE
	)
	@BrilabexServiceResult(
		name = "result",
		baseType = "NOTHING"
	)
	public void DeleteEntries(
		@BrilabexServiceParameter(
			name = "type",
			description = "type of entries",
			baseType = "STRING",
			aspects = {IS_REQUIRED}
		) String type,
		@BrilabexServiceParameter(
			name = "queryByValues",
			description = "values for query",
			baseType = "INFOTABLE"
		) InfoTable queryByValues,
		@BrilabexServiceParameter(
			name = "query",
			description = "json object of query",
			baseType = "QUERY"
		) JSONObject query) throws Exception {
		checkSCMSubsystemServiceInvokeAuthorization(DELETE_ENTRIES);
		try {
			// No limit is passed here; which rows match is decided entirely by the type, filter
			// values and query.
			this.getSCMEngine().deleteEntries(SCMEngine.generateQueryCriteria(type,queryByValues,query,null));
		} catch (Exception e) {
			APPLICATION_LOG.error(e.getMessage(), e);
			throw new Exception(String.format(SCM_SERVICE_ERROR, DELETE_ENTRIES));
		}
	}

	@BrilabexServiceDefinition(
		name = ADD_ENTRIES,
		description = "Add entries to table",
		category = "SCM",
		isPrivate = IS_PRIVATE
	)
	@BrilabexServiceResult(
		name = "result",
		description = "Add entries to table by type",
		baseType = "JSON"
	)
	public JSONObject AddEntries(
		@BrilabexServiceParameter(
			name = "type",
			description = "type of entries",
			baseType = "STRING",
			aspects = {IS_REQUIRED}
		) String type,
		@BrilabexServiceParameter(
			name = "entries",
			description = "values for query",
			baseType = "INFOTABLE",
			aspects = {IS_REQUIRED}
		) InfoTable entries
	) throws Exception {
		checkSCMSubsystemServiceInvokeAuthorization(ADD_ENTRIES);
		try {
			// Conversion rejects a null or empty table with IllegalArgumentException, so no engine
			// call is made for empty input. The ids the engine returns are wrapped as
			// {"ids":[...]} in the order the engine returned them.
			List<String> list = this.getSCMEngine().addEntries(generateISCMEntryListFromInfoTable(type,entries));
			return (new JSONObject()).put("ids", new JSONArray(list));
		} catch (JSONException e) {
			APPLICATION_LOG.error(JSON_ERROR_MSG_PREFIX, e);
			throw new Exception(String.format(SCM_SERVICE_ERROR, ADD_ENTRIES));
		} catch (Exception e) {
			APPLICATION_LOG.error(e.getMessage(), e);
			throw new Exception(String.format(SCM_SERVICE_ERROR, ADD_ENTRIES));
		}
	}

	@BrilabexServiceDefinition(
		name = UPDATE_ENTRIES,
		description = "Update entries in table",
		category = "SCM",
		isPrivate = IS_PRIVATE
	)
	@BrilabexServiceResult(
		name = "result",
		baseType = "NOTHING"
	)
	public void UpdateEntries(
		@BrilabexServiceParameter(
			name = "type",
			description = "type of entries",
			baseType = "STRING",
			aspects = {IS_REQUIRED}
		) String type,
		@BrilabexServiceParameter(
			name = "entries",
			description = "values for query",
			baseType = "INFOTABLE",
			aspects = {IS_REQUIRED}
		) InfoTable entries) throws Exception {
		checkSCMSubsystemServiceInvokeAuthorization(UPDATE_ENTRIES);
		try {
			// Uses the same row conversion as AddEntries, so the same empty-table rule applies;
			// the engine's result is not returned.
			this.getSCMEngine().updateEntries(generateISCMEntryListFromInfoTable(type,entries));
		} catch (Exception e) {
			APPLICATION_LOG.error(e.getMessage(), e);
			throw new Exception(String.format(SCM_SERVICE_ERROR, UPDATE_ENTRIES));
		}
	}

	// The format takes exactly one argument, the service name.
	private static final String SCM_SERVICE_ERROR = "SCM Service %s failed, please see logs for more information";
	private static final String MOVE_TO_HISTORY = "MoveToHistory";
	private static final String JSON_ERROR_MSG_PREFIX = "Setting a result Json list in Json Object: ";

	@BrilabexServiceDefinition(
			name = MOVE_TO_HISTORY,
			description = "Move all completed deployments and their delivery targets to history tables",
			category = "SCM",
			isPrivate = IS_PRIVATE
	)
	@BrilabexServiceResult(
			name = "result",
			baseType = "NOTHING"
	)
	public void MoveToHistory() throws Exception {
		checkSCMSubsystemServiceInvokeAuthorization(MOVE_TO_HISTORY);
		try {
			// Takes no arguments; which rows move to history is decided inside the engine.
			this.getSCMEngine().moveToHistory();
		} catch (JSONException e) {
			APPLICATION_LOG.error(JSON_ERROR_MSG_PREFIX, e);
			throw new Exception(String.format(SCM_SERVICE_ERROR, MOVE_TO_HISTORY));
		} catch (Exception e) {
			// Unlike the other services, this general catch logs only the exception message,
			// without the stack trace.
			APPLICATION_LOG.error(e.getMessage());
			throw new Exception(String.format(SCM_SERVICE_ERROR, MOVE_TO_HISTORY));
		}
	}

	private boolean validatePersistenceSupported() {
		// Reads the setting straight from configuration on each call rather than from
		// persistenceProviderName, so a changed setting is seen here at once.
		String persistenceProviderPackageName = PersistenceProviderManager.getInstance().getPersistenceProviderPackageName((String)this.getConfigurationSetting("SCMSettings","SCMPersistenceProvider"));
		// True only for an exact match on this package name; any other provider package disables
		// the subsystem.
		return persistenceProviderPackageName.equals("PostgresPersistenceProviderPackage");
	}

	private List<ISCMEntry> generateISCMEntryListFromInfoTable(String tableKey, InfoTable infoTable) throws Exception {
		if(infoTable != null && infoTable.getRowCount().intValue() > 0) {
			// The table key selects the table enum, which supplies a new entry instance for each
			// row.
			SCMEnums.SCMTable tableEnum = SCMEnums.SCMTable.getEnumFromTableKey(tableKey);
			List<ISCMEntry> iSCMEntryList = new ArrayList<>();
			// For example, a table with three rows yields three entries in row order, each filled
			// from its own row by fromValueCollection.
			for (ValueCollection row: infoTable.getRows()){
				ISCMEntry entry = tableEnum.getInstanceOfEntry();
				entry.fromValueCollection(row);
				iSCMEntryList.add(entry);
			}
			return iSCMEntryList;
		} else {
			throw new IllegalArgumentException("Entries can not be null or empty");
		}
	}

	private InfoTable generateInfoTableFromISCMEntryList(List<ISCMEntry> entries) throws Exception {
		// Delegates to the engine's static conversion, so the columns come from the entries and
		// not from any data shape given to a service.
		return SCMEngine.toInfoTable(entries);
	}

	private void checkSCMSubsystemServiceInvokeAuthorization(String serviceName) throws Exception {
		SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
		// By operator precedence this reads null || (!admin && !permitted): the call is denied
		// when there is no security context, or when the user is neither an SCM admin nor set up
		// for remote services.
		if(null == securityContext || !isSCMAdminAccount(securityContext) && !isPermissionsSetupForUser(securityContext)) {
			ERROR_LOG.error("User is un-authorization for service invoke, please see Software Content Management Documentation ");
			// The denial is reported through generateSecurityException, tagged with the
			// ServiceInvoke permission type and the requested service name.
			generateSecurityException(PermissionTypes.ServiceInvoke,serviceName);
		}
	}

	private boolean isPermissionsSetupForUser(SecurityContext securityContext) {
		// Requires both an organization and a group with the same TW.RSM.RemoteServices name;
		// membership in only one is not enough.
		return securityContext.hasOrganization(getSCMNonAdminGroupName()) && securityContext.hasGroup(getSCMNonAdminGroupName());
	}

	private boolean isSCMAdminAccount(SecurityContext securityContext) {
		// Administrative accounts pass without group membership; any other user needs the
		// TW.RSM.Admin group.
		return securityContext.isAdministrativeAccount() || securityContext.hasGroup(getSCMAdminGroupName());
	}

	private String getSCMAdminGroupName() {
		return TW_RSM_ADMIN;
	}

	private static String getSCMNonAdminGroupName() {
		return TW_RSM_REMOTE_SERVICES;
	}

	static class SCMSettings {
		/**
		 * These names are used in the configuration-table annotation, while the configuration
		 * lookups above use the same strings as literals, so renaming one requires renaming the
		 * other.
		 */
		public static final String SCM_SETTINGS = "SCMSettings";
		public static final String SCM_PERSISTENCE_PROVIDER ="SCMPersistenceProvider";
	}

	private DataShapeDefinition getDataShapeDefinition(String dataShapeName) {
		// Looks up the named data shape entity; a missing one raises IllegalArgumentException that
		// includes the name.
		DataShape dataShape = (DataShape) EntityUtilities.findEntity(dataShapeName, RelationshipTypes.BrilabexRelationshipTypes.DataShape);
		if(dataShape == null) throw new IllegalArgumentException("Data Shape ["+dataShapeName+"] does not exist");
		return dataShape.getDataShape();
	}
}
