/*
 * Base connector Thing that turns endpoint definitions from a back-end system into generated
 * services run by the Route handler, tracks configuration-table changes for broadcast, and
 * registers itself as an SSO resource provider. Configuration changes enter through
 * initializeThing (all tables on first initialization), mergeConfiguration and
 * SetConfigurationTable. They pass through handleConfigTableUpdate and addConfigTableUpdate into
 * the pending _configTablesUpdated table, which postStartNotificationLocal broadcasts as
 * ConfigTablesUpdated and then clears. Service generation fetches definitions through the
 * overridable GetEndpointList and GetEndpointDefinition services, derives result type and
 * parameters, and has AddRouteDefinition add, persist and re-initialize each service. The base
 * versions of those two services and of getRouteId throw or return null, so a subclass must supply
 * them.
 */
package com.brilabex.connectors;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidConfigurationRequestException;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.datashape.DataShape;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.helpers.ShapeHelper;
import com.brilabex.entities.utils.ThingShapeUtilities;
import com.brilabex.exceptions.NotImplementedException;
import com.brilabex.implementation.ServiceImplementation;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinitions;
import com.brilabex.metadata.annotations.BrilabexDataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexFieldDefinition;
import com.brilabex.metadata.annotations.BrilabexHandlerDefinition;
import com.brilabex.metadata.annotations.BrilabexHandlerDefinitions;
import com.brilabex.metadata.annotations.BrilabexImplementedShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexImplementedShapeDefinitions;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.persistence.provider.ModelProviderUtilities;
import com.brilabex.security.sso.ISSOContext;
import com.brilabex.security.sso.ISSOResourceProvider;
import com.brilabex.security.sso.SSOException;
import com.brilabex.security.sso.SSOResourceProviderException;
import com.brilabex.security.sso.SSOResourceProviderInfo;
import com.brilabex.system.ContextType;
import com.brilabex.system.managers.DataShapeManager;
import com.brilabex.system.managers.ISSOEntity;
import com.brilabex.system.subsystems.integration.IntegrationSubsystem;
import com.brilabex.things.Thing;
import com.brilabex.thingshape.ThingShapeInstance;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.ConfigurationTable;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.AspectCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.filters.LikeFilter;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.GUIDPrimitive;
import com.brilabex.types.primitives.JSONPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

// @formatter:off

@BrilabexConfigurationTableDefinitions(tables = { @BrilabexConfigurationTableDefinition(name = GenericConnector.CONFIGURATION_TABLE_NAME, description = "Generic Connector Connection Settings", ordinal = 1, dataShape = @BrilabexDataShapeDefinition(fields = { @BrilabexFieldDefinition(name = GenericConnector.REFRESH_INTERVAL_IN_MINUTES, description = "Defines the interval for refreshing the endpoint cache. Value must be non-negative.", baseType = "LONG", aspects = { "defaultValue:60", GenericConnector.FRIENDLY_NAME + GenericConnector.REFRESH_INTERVAL_IN_MINUTES }, ordinal = 1), @BrilabexFieldDefinition(name = GenericConnector.AUTHENTICATION_TYPE, description = "Authentication type for the connection", baseType = "STRING", aspects = { "selectOptions:" + GenericConnector.AUTHENTICATION_TYPE_NONE + ":" + GenericConnector.AUTHENTICATION_TYPE_NONE + "|" + GenericConnector.AUTHENTICATION_TYPE_FIXED + ":" + GenericConnector.AUTHENTICATION_TYPE_FIXED + "|" + GenericConnector.AUTHENTICATION_TYPE_SSO + ":" + GenericConnector.AUTHENTICATION_TYPE_SSO, "defaultValue:" + GenericConnector.AUTHENTICATION_TYPE_NONE, GenericConnector.FRIENDLY_NAME + GenericConnector.AUTHENTICATION_TYPE }, ordinal = 2), @BrilabexFieldDefinition(name = GenericConnector.AUTHORIZATION_SERVER_ID, description = "Connection Authorization Server ID", baseType = "STRING", aspects = { GenericConnector.FRIENDLY_NAME + GenericConnector.AUTHORIZATION_SERVER_ID }, ordinal = 3) })), @BrilabexConfigurationTableDefinition(name = GenericConnector.CONFIGURATION_SCOPE_TABLE_NAME, description = "List of authorization server scopes", ordinal = 2, isMultiRow = true, dataShape = @BrilabexDataShapeDefinition(fields = { @BrilabexFieldDefinition(name = GenericConnector.SCOPE, description = "A single scope for the authorization server.", baseType = "STRING", aspects = { GenericConnector.FRIENDLY_NAME + GenericConnector.SCOPE }) })) })
@BrilabexHandlerDefinitions(handlers = { @BrilabexHandlerDefinition(name = "Route", description = "Route handler", className = "com.brilabex.handlers.RouteServiceHandler") })
@BrilabexImplementedShapeDefinitions(shapes = { @BrilabexImplementedShapeDefinition(name = "APIMappable") })

// @formatter:on
public class GenericConnector extends Thing implements ISSOResourceProvider, ISSOEntity {
    private static final long serialVersionUID = 1L;
    private static final Logger LOG = LogUtilities.getInstance().getApplicationLogger(GenericConnector.class);

    // Names of the two configuration tables declared by the class annotation: a single-row
    // connection settings table and a multi-row table holding one Scope per row.
    public static final String CONFIGURATION_TABLE_NAME = "GenericConnectorConnectionSettings";
    public static final String CONFIGURATION_SCOPE_TABLE_NAME = "AuthorizationServerScopesSettings";

    // Setting in the connection settings table, declared as LONG with a default of 60;
    // resetConnectorCache reads it and hands it to ConnectorCache.getConnectorCacheInstance.
    public static final String REFRESH_INTERVAL_IN_MINUTES = "RefreshIntervalInMinutes";

    // Column names and values for the one-row result tables built by
    // getInfoTableForValidateConnectionFailure and RefreshEndpointCache.
    public static final String STATUS = "Status";
    public static final String MESSAGE = "Message";
    public static final String STATUS_FAILED = "Failed";
    public static final String STATUS_SUCCESS = "Success";
    // Default message of the base ValidateConnection, which reports failure until a subclass
    // overrides it.
    public static final String CANNOT_CONFIGURE_GENERIC_CONNECTOR = "Cannot configure Generic Connector";
    public static final String VALIDATE_CONNECTION_FAILURE_MESSAGE = "Check logs for more details";

    // @formatter:off

    public static DataShapeManager getDataShapeManager() { return dataShapeManager; }

    // Looks up the integration subsystem on each call; RemoveRouteDefinition and
    // postStartNotificationLocal use it to broadcast route lifecycle events.
    public static IntegrationSubsystem getIntegrationSubsystem() {
        return IntegrationSubsystem.getSubsystemInstance();
    }

    // @formatter:on

    public String getAuthorization() throws Exception {
        // The base connector returns no authorization value, so any credential must come from a
        // subclass override.
        return null;
    }

    // Event names for broadcastRouteLifecycleEvent: RoutesRemoved carries a RouteIDList table of
    // removed route IDs, and ConfigTablesUpdated carries the pending _configTablesUpdated table.
    public static final String ROUTES_REMOVED_EVENT = "RoutesRemoved";
    protected static final String CONFIG_TABLES_UPDATED_EVENT = "ConfigTablesUpdated";

    // Route Lifecycle Constants
    protected static final String ROUTE_ID_FIELD = "RouteID";

    // Generation Constants
    protected static final String INVOKE_SERVICE_NAME = "Invoke";
    protected static final String VALIDATE_CONNECTION_SERVICE_NAME = "ValidateConnection";
    // Column name for the Thing template name in the ValidateConnection result table.
    protected static final String CONNECTOR_TEMPLATE = "ConnectorTemplate";
    public static final String SCOPE = "Scope";
    // Setting that selects the authentication mode; the annotation offers None, Fixed and SSO with
    // None as default. validateConfiguration and isConnectorSsoSelected compare it with SSO
    // ignoring case, so a stored "sso" also counts as SSO.
    public static final String AUTHENTICATION_TYPE = "AuthenticationType";
    public static final String AUTHENTICATION_TYPE_NONE = "None";
    public static final String AUTHENTICATION_TYPE_FIXED = "Fixed";
    public static final String AUTHENTICATION_TYPE_BASIC = "Basic";
    public static final String AUTHENTICATION_TYPE_SSO = "SSO";
    public static final String AUTHENTICATION_TYPE_BEARER = "Bearer";
    // Setting naming the SSO authorization server; initializeThing and getResourceProviderInfo
    // read it into _authorizationServerId.
    public static final String AUTHORIZATION_SERVER_ID = "AuthorizationServerID";
    public static final String URI_ROUTE_DETAIL_KEY = "uri";
    public static final String CONNECTOR_NAME_ROUTE_DETAIL_KEY = "connector";
    // Key of the bean entry written by addExchangePropertyFromCachedConfigTable.
    public static final String BEAN_ROUTE_DETAIL_KEY = "bean";
    // Aspect prefix joined to a field name to form a friendly-name aspect, e.g. FRIENDLY_NAME +
    // SCOPE gives friendlyName:Scope.
    public static final String FRIENDLY_NAME = "friendlyName:";
    // Compared ignoring case with a parameter's original type in getServiceParams; such parameters
    // get the File data shape.
    public static final String FILE = "File";
    public static final String RESULT = "result";

    // @formatter:off


    private static DataShapeManager dataShapeManager = DataShapeManager.getInstance();

    // Pending ConfigTablesUpdated payload with columns configTableInfo, connectorName and
    // configTableName, holding a row per updated table. Null means nothing is pending;
    // postStartNotificationLocal broadcasts it and resets it to null.
    private InfoTable _configTablesUpdated = null;
    // True until the first initializeThing queues every table; mergeConfiguration clears it so an
    // instance replacing an earlier one queues only the tables that changed.
    private boolean _isFirstInitialization = true;

    // SSO state filled by initializeThing only when the thread's SSO context has SSO enabled;
    // otherwise these keep their prior values, null on a new instance.
    protected String _resourceProviderId;
    protected String _authorizationServerId;
    protected InfoTable _supportedScopes;

    //@formatter:on

    @Override
    protected void initializeThing(ContextType contextType) throws Exception {
        LOG.trace("GenericConnector.initializeThing(contextType) Connector {}", getName());
        super.initializeThing(contextType);
        if (ThreadLocalContext.getSSOContext().isSSOEnabled()) {
            _resourceProviderId = getResourceProviderId();
            _authorizationServerId = this.getStringConfigurationSetting(CONFIGURATION_TABLE_NAME, AUTHORIZATION_SERVER_ID);
            _supportedScopes = GetConfigurationTable(CONFIGURATION_SCOPE_TABLE_NAME);
        }
        // On first initialization every table is queued whether or not it changed, so the first
        // broadcast carries the full configuration; unlike handleConfigTableUpdate, this path does
        // not reset the endpoint cache.
        if (_isFirstInitialization) {
            LOG.debug("initializeThing(pathcType) Connector {} first initialization requires broadcasting ConfigurationTable and Routes", getName());
            // queue every configuration table for the initial ConfigTablesUpdated broadcast
            InfoTable configTableNames = GetConfigurationTables();
            // Each row of GetConfigurationTables names one table, and that table's current content
            // is queued under its name.
            for (ValueCollection namesRow : configTableNames.getRows()) {
                String tableName = namesRow.getStringValue("name");
                addConfigTableUpdate(GetConfigurationTable(tableName), tableName);
            }
            // Cleared so a later initializeThing on this instance does not queue all tables again.
            _isFirstInitialization = false;
        }
    }

    @Override
    public void validateConfiguration(ImportedEntityCollection importedEntities) throws Exception {
        // Base validation runs first; then an SSO AuthenticationType, in any letter case, is
        // refused with a bad-request error while the server's SSO context has SSO disabled. The
        // other types pass.
        super.validateConfiguration(importedEntities);
        String authTypeSet = this.getStringConfigurationSetting(CONFIGURATION_TABLE_NAME, GenericConnector.AUTHENTICATION_TYPE);
        if((authTypeSet.equalsIgnoreCase(GenericConnector.AUTHENTICATION_TYPE_SSO)) && !(ThreadLocalContext.getSSOContext().isSSOEnabled())) {
            throw new InvalidConfigurationRequestException("The SSO Authentication Type is not set up on this server.", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        }
    }

    @Override
    public SSOResourceProviderInfo getResourceProviderInfo() throws SSOResourceProviderException{
        // Builds the SSO provider info from the scopes table. Each row must hold a Scope that is
        // non-blank and contains no whitespace: rows read and write both go into the set, while a
        // row "read write" fails the check and aborts with SSOResourceProviderException. The
        // HashSet drops duplicate scopes, so two rows of read give one entry.
        InfoTable scopesTable = null;
        Set<String> scopeSet = new HashSet<>();
        // Matches any single whitespace character; find() therefore rejects a scope with a space
        // or tab anywhere in it, not just at its ends.
        Pattern pattern = Pattern.compile("\\s");
        String msg = "Scope configuration table does not have a scope or contains empty spaces. Please provide valid scope and save again.";

        // Re-read from settings on each call so the returned info reflects the current server ID,
        // not only the value cached at initialization.
        _authorizationServerId = this.getStringConfigurationSetting(CONFIGURATION_TABLE_NAME, AUTHORIZATION_SERVER_ID);
        try {
            scopesTable = this.getConfigurationTable(CONFIGURATION_SCOPE_TABLE_NAME);
            // Rows are checked in order and the first bad row ends the loop, so rows after it are
            // never examined.
            for(int rowIndex =0 ; rowIndex < scopesTable.getLength().intValue(); rowIndex++){
                if(scopesTable.getRow(rowIndex).isEmpty()) {
                    LOG.error("Unable to add empty scope to resource provider with id of [{}], authorizationServerId with id of [{}]", getResourceProviderId(), _authorizationServerId);
                    // The offending row is removed from the table object before the exception is
                    // thrown.
                    scopesTable.removeRow(rowIndex);
                    throw new SSOResourceProviderException(msg);
                }
                // A row that passes the empty check is read for its Scope; a blank value or one
                // containing whitespace fails the same way.
                String scope = scopesTable.getRow(rowIndex).getStringValue(GenericConnector.SCOPE);
                Matcher matcher = pattern.matcher(scope);
                if(StringUtilities.isBlank(scope) || matcher.find()) {
                    LOG.error("Unable to add empty scope or scope contains space to resource provider with id of [{}], authorizationServerId with id of [{}]", getResourceProviderId(), _authorizationServerId);
                    scopesTable.removeRow(rowIndex);
                    throw new SSOResourceProviderException(msg);
                }
                else {
                    LOG.debug("[{}] scope validates successfully",scope);
                    scopeSet.add(scope);
                }
            }
        } catch (SSOResourceProviderException ex) {
            // Validation failures reach the caller unchanged, while any other exception in the
            // next catch is only logged.
            throw ex;
        } catch (Exception e) {
            LOG.error("Unable to retrieve scopes from table: [" + scopesTable.toString() + "]", e.getMessage(), e);
        }
        // Also reached after a logged read failure, so the set may then hold only the scopes
        // gathered before it, or none.
        return new SSOResourceProviderInfo(getResourceProviderId(), _authorizationServerId, scopeSet);
    }

    @Override
    public void mergeConfiguration(Thing previous) throws Exception {
        super.mergeConfiguration(previous);
        LOG.trace("mergeConfiguration() Connector {}", getName());

        // The previous instance already did its first initialization, so this one must not queue
        // every table again.
        _isFirstInitialization = false;

        // Unbroadcast updates of the previous instance are carried over so they are not lost when
        // it is replaced before its broadcast ran; a clone of its queue becomes this instance's
        // queue.
        if (((GenericConnector) previous)._configTablesUpdated != null) {
            LOG.debug("mergeConfiguration() Connector {} found previous unbroadcasted changes", getName());
            _configTablesUpdated = ((GenericConnector) previous)._configTablesUpdated.clone();
        }

        // Each table of this instance is compared with the same-named table of the previous one;
        // only differing tables reset the cache and join the queue.
        InfoTable configTableNames = GetConfigurationTables();
        for (ValueCollection namesRow : configTableNames.getRows()) {
            String tableName = namesRow.getStringValue("name");
            handleConfigTableUpdate(GetConfigurationTable(tableName), previous.GetConfigurationTable(tableName), tableName);
        }
    }

    @Override
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(isLocalOnly = true, name = "SetConfigurationTable", description = "Set an entire configuration table", category = "Configuration")
    public void SetConfigurationTable(@BrilabexServiceParameter(name = "tableName", description = "Configuration table name", baseType = "STRING") String tableName, @BrilabexServiceParameter(name = "configurationTable", description = "Configuration table content", baseType = "INFOTABLE") InfoTable configurationTable, @BrilabexServiceParameter(name = "persistent", description = "Persist these changes", baseType = "BOOLEAN", aspects = { "defaultValue:true" }) Boolean persistent)
            throws Exception {
        // The new table is compared with the stored one before super.SetConfigurationTable
        // replaces it; after that call the stored table would equal the new one and no change
        // would be found.
        LOG.trace("SetConfigurationTable() Connector {} ConfigurationTable {}", getName(), tableName);
        handleConfigTableUpdate(configurationTable, getConfigurationTable(tableName), tableName);
        super.SetConfigurationTable(tableName, configurationTable, persistent);
    }

    // Treats the tables as changed when the row counts differ or when any row at the same index
    // fails ValueCollection.matches. Example: previous has 2 rows and current 3, so the loop is
    // skipped and the table counts as changed; with 2 rows each, a mismatch at index 1 stops the
    // loop. Row order matters, so the same rows reordered count as changed. On change the endpoint
    // cache is reset and the current table is queued.
    private void handleConfigTableUpdate(InfoTable current, InfoTable previous, String tableName) throws Exception {
        boolean matches = current.getRowCount().intValue() == previous.getRowCount().intValue();
        if (matches) {
            int count = current.getRowCount();
            for (int i = 0; i < count; ++i) {
                ValueCollection values = current.getRow(i);
                ValueCollection previousValues = previous.getRow(i);
                if (!values.matches(previousValues)) {
                    matches = false;
                    break;
                }
            }
        }

        if (!matches) {
            LOG.debug("handleConfigTableUpdate() Connector {} has changes in ConfigurationTable {}", getName(), tableName);

            resetConnectorCache();
            addConfigTableUpdate(current, tableName);

        }
    }

    // Adds or replaces the queue entry for tableName, creating the three-column queue table on
    // first use. A second update to the same table before the broadcast overwrites configTableInfo
    // in the existing row, so listeners receive only the latest table.
    private void addConfigTableUpdate(InfoTable current, String tableName) throws Exception {
        ValueCollection row = null;
        if (_configTablesUpdated == null) {
            _configTablesUpdated = new InfoTable();
            _configTablesUpdated.addField(new FieldDefinition("configTableInfo", BaseTypes.INFOTABLE));
            _configTablesUpdated.addField(new FieldDefinition("connectorName", BaseTypes.STRING));
            _configTablesUpdated.addField(new FieldDefinition("configTableName", BaseTypes.STRING));
        } else {
            // see if an update already exists for this table
            row = _configTablesUpdated.find(new LikeFilter("configTableName", tableName, false, true, true));
        }

        // row not found so none exists: create a new one and add it
        if (row == null) {
            LOG.debug("addConfigTableUpdate() Connector {} adding ConfigurationTable {}", getName(), tableName);
            row = new ValueCollection();
            row.SetInfoTableValue("configTableInfo", current);
            row.SetStringValue("connectorName", getName());
            row.SetStringValue("configTableName", tableName);
            _configTablesUpdated.addRow(row);
        } else {
            LOG.debug("addConfigTableUpdate() Connector {} replacing ConfigurationTable {}", getName(), tableName);
            row.SetInfoTableValue("configTableInfo", current);
        }
    }

    @Override
    public void postStartNotification(boolean queue) {
        super.postStartNotification(queue);
        // The queued configuration changes are broadcast after the base notification has run.
        postStartNotificationLocal();
    }

    // Broadcasts the queued configuration table changes, if any. A failure is logged, and the
    // queue is cleared in either case, so a failed broadcast is not retried.
    protected void postStartNotificationLocal() {
        LOG.trace("_postStartNotification() Connector {}", getName());
        try {
            if (_configTablesUpdated != null) {
                // allow for broadcast to occur
                LOG.debug("_postStartNotification() Connector {} broadcasting ConfigurationTable update event", getName());
                getIntegrationSubsystem().broadcastRouteLifecycleEvent(CONFIG_TABLES_UPDATED_EVENT, _configTablesUpdated);
            }
        } catch (Exception e) {
            LOG.error("Could not dispatch/broadcast event payload message: {}", e.getMessage(), e);
        }
        _configTablesUpdated = null;
    }

    // Route Generation Methods
    @BrilabexServiceDefinition(name = "GetEndpointList", category = "System Connector", isAllowOverride = true, description = "Get local object/data model")
    @BrilabexServiceResult(name = "result", baseType = "JSON", description = "The resulting objects")
    public JSONObject GetEndpointList() throws Exception {
        // Subclasses must override this; GenerateServices calls it by service name and expects a
        // JSON result that EndpointDefinition.fromJSONArrayObject can read.
        throw new NotImplementedException();
    }

    @BrilabexServiceDefinition(name = "GetEndpointDefinition", category = "System Connector", isAllowOverride = true, description = "Get local object/data model endpoint definition for the specified endpoint")
    @BrilabexServiceResult(name = "result", baseType = "JSON", description = "The resulting objects")
    public JSONObject GetEndpointDefinition(@BrilabexServiceParameter(name = "endpointId", baseType = "STRING", aspects = { "isRequired:true" }) String endpointId) throws Exception {
        // Subclasses must override this; getEndpointDefinition calls it by service name and reads
        // the JSON stored under the result key.
        throw new NotImplementedException();
    }

    @BrilabexServiceDefinition(name = "GenerateServiceFromEndpoint", isPrivate = true, aspects = { "isAdmin:true" }, description = "Service to generate new BrilaBex Services based on EndpointDefinitionId provided by GetEndpointList")
    @BrilabexServiceResult(name = "result", baseType = "NOTHING")
    public void GenerateServiceFromEndpoint(@BrilabexServiceParameter(name = "endpointDefinitionId", baseType = "STRING", description = "The ID of the Endpoint to make available with this generated service") String endpointDefinitionId,
            @BrilabexServiceParameter(name = "mappingId", baseType = "STRING", description = "The ID of the API mapping that will be used when processing responses from the supplied endpoint.") String mappingId,
            @BrilabexServiceParameter(name = "serviceName", baseType = "STRING", description = "The name of the BrilaBex Service to be generated.") String serviceName) throws Exception {
        // Generates one route service from an endpoint: looks up the definition, derives the
        // result type from its produces MIME type, picks the service name, adds the route service,
        // then replaces its Route configuration with one that also records the EndpointId.
        // Example: with serviceName empty and an endpoint alias of GetOrders, the service is named
        // GetOrders.
        if (StringUtilities.isNullOrEmpty(endpointDefinitionId)) {
            throw new InvalidRequestException("EndpointDefinitionId is a required argument", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        }

        EndpointDefinition endpointDefinition = this.getEndpointDefinition(endpointDefinitionId);

        BaseTypes resultType = getServiceResultType(endpointDefinition);
        AspectCollection aspects = new AspectCollection();

        // An explicit serviceName wins; otherwise the endpoint alias is used, and if both are
        // empty the call fails with a bad-request error.
        String serviceNameToUse = StringUtilities.isNullOrEmpty(serviceName) ? endpointDefinition.getAlias() : serviceName;
        if (StringUtilities.isNullOrEmpty(serviceNameToUse)) {
            throw new InvalidRequestException("ServiceName could not be identified from EndpointDefinition " + endpointDefinitionId + " and no ServiceName was supplied", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        }

        // The base getRouteId returns null, so this check fails unless a subclass supplies a route
        // ID.
        String routeId = this.getRouteId();
        if (StringUtilities.isNullOrEmpty(routeId)) {
            throw new InvalidRequestException("routeId cannot be null or empty", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        }

        //Get uri for endpointUri
        AddRouteDefinition(serviceNameToUse, routeId, createEndpointUri(routeId), resultType.toString(), aspects.toJSON(), getServiceParams(endpointDefinition), endpointDefinition.toJSON(), mappingId);

        //Add Route configuration to ServiceImplementation
        ConfigurationTable routeConfig = generateRouteServiceConfiguration(endpointDefinitionId, mappingId, createEndpointUri(routeId), routeId, endpointDefinition.toJSON());
        // AddRouteDefinition stored a Route table without EndpointId; replacing it here adds the
        // endpoint ID with the same route ID and URI. This second build also generates a new
        // Version GUID.
        this.getInstanceShape().getServiceImplementation(serviceNameToUse).getConfigurationData().replace("Route", routeConfig);

        // Persist Shape
        SerializationOptions serializationOptions = new SerializationOptions();
        // Persists the shape again so the replaced Route configuration is stored;
        // AddRouteDefinition had persisted the earlier one.
        ModelProviderUtilities.setJSONPropertyFromID(this.getID(), "thingShape", this.getInstanceShape().toJSON(serializationOptions).get());
    }

    // Runs the GetEndpointDefinition service by name so subclass overrides apply, and parses the
    // result key of the first row. An empty result, a missing result key or a null from fromJSON
    // all end in a bad-request InvalidRequestException naming the ID.
    private EndpointDefinition getEndpointDefinition(String endpointDefinitionId) throws Exception, JSONException, InvalidRequestException {
        ValueCollection endpointDefParams = new ValueCollection(1);
        endpointDefParams.SetStringValue("endpointId", endpointDefinitionId);
        InfoTable defResultIT = processServiceRequestDirect("GetEndpointDefinition", endpointDefParams);
        EndpointDefinition endpointDefinition = null;
        if ((!defResultIT.isEmpty()) && (defResultIT.getFirstRow().containsKey("result"))) {
            endpointDefinition = EndpointDefinition.fromJSON((JSONObject) defResultIT.getFirstRow().getValue("result"));
        }
        if (endpointDefinition == null){
            throw new InvalidRequestException(String.format("No EndpointDefinition found for ID %s",endpointDefinitionId), RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        }
        return endpointDefinition;
    }


    @BrilabexServiceDefinition(name = "GenerateServices", isPrivate = true, aspects = { "isAdmin:true" }, description = "Generate services that correspond to the connected systems endpoint definitions")
    @BrilabexServiceResult(name = "result", baseType = "NOTHING")
    public void GenerateServices() throws Exception {
        // Builds a service for every endpoint listed by GetEndpointList; returns silently when the
        // list service gives no rows or no result key.
        JSONObject endpointListJson = null;
        ValueCollection params = new ValueCollection();
        InfoTable resultInfoTable = processServiceRequestDirect("GetEndpointList", params);

        if ((!resultInfoTable.isEmpty()) && (resultInfoTable.getFirstRow().containsKey("result"))) {
            endpointListJson = ((JSONObject) resultInfoTable.getFirstRow().getValue("result"));
        }

        if (endpointListJson == null) {
            return;
        }

        // Each call passes only endpointDefinitionId, so GenerateServiceFromEndpoint names each
        // service after its endpoint alias and sets no mapping. An exception for any endpoint
        // stops the loop, and services already built for earlier endpoints stay in place.
        EndpointDefinition[] endpointDefinitions = EndpointDefinition.fromJSONArrayObject(endpointListJson);
        for (EndpointDefinition endpointDefinition : endpointDefinitions) {
            params = new ValueCollection();
            params.setValue("endpointDefinitionId", new StringPrimitive(endpointDefinition.getId()));
            processServiceRequestDirect("GenerateServiceFromEndpoint", params);
        }

    }

    // Creates or replaces a generated service whose implementation uses the Route handler.
    // serviceName, routeID and endpointURI must be non-empty; an existing service of the same name
    // is removed first, which also broadcasts RoutesRemoved for its old route. Each parameters row
    // becomes a parameter field, and the shape is then persisted and rebuilt so the new handler is
    // initialized.
    @BrilabexServiceDefinition(name = "AddRouteDefinition", isPrivate = true, aspects = { "isAdmin:true" }, category = "Routes", description = "Adds or updates a route on the connector (internal use only)")
    public void AddRouteDefinition(@BrilabexServiceParameter(name = "serviceName", baseType = "STRING") String serviceName,
            @BrilabexServiceParameter(name = "routeID", baseType = "STRING") String routeID, @BrilabexServiceParameter(name = "endpointURI", baseType = "STRING") String endpointURI, @BrilabexServiceParameter(name = "resultType", baseType = "BASETYPENAME") String resultType,
            @BrilabexServiceParameter(name = "resultAspects", baseType = "JSON") JSONObject resultAspects, @BrilabexServiceParameter(name = "parameters", baseType = "INFOTABLE", aspects = { "dataShape:FieldDefinition" }) InfoTable parameters,
            @BrilabexServiceParameter(name = "endpointDefinition", baseType = "JSON") JSONObject endpointDefinition,
            @BrilabexServiceParameter(name = "mappingId", baseType = "STRING") String mappingId) throws Exception {

        // -------------------
        // Field Verification
        // -------------------
        if (StringUtilities.isNullOrEmpty(serviceName)) {
            throw new InvalidRequestException("Must Specify A Service Name", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        }
        if (StringUtils.isEmpty(routeID)) {
            throw new InvalidRequestException("Must Specify Route ID", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        }
        if (StringUtils.isEmpty(endpointURI)) {
            throw new InvalidRequestException("Must Specify Route Endpoint URI", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        }
        if (hasServiceDefinition(serviceName)) {
            // if a service with the same name already exists, remove it before adding a new one
            RemoveRouteDefinition(serviceName);
        }

        ThingShapeUtilities.validateName(serviceName);

        // ----------------------------
        // Define The Service Instance
        // ----------------------------
        ServiceDefinition serviceDefinition = new ServiceDefinition(serviceName, "Generated route");
        serviceDefinition.setCategory("Routes");

        // ----------------------------
        // .... Add Any Parameters
        // ----------------------------
        if (parameters != null) {
            // Rows are expected to carry name, description, baseType and aspects columns as
            // produced by getServiceParams; description defaults to empty and the type to NOTHING
            // when absent.
            int nParameters = parameters.getRowCount();
            for (int fieldNumber = 0; fieldNumber < nParameters; fieldNumber++) {
                ValueCollection parameter = parameters.getRow(fieldNumber);

                // Determine the name
                String fieldName = (String) parameter.getValue("name");
                // A row with no name aborts the whole definition with a bad-request error before
                // anything is added to the shape.
                if (StringUtilities.isNullOrEmpty(fieldName)) {
                    throw new InvalidRequestException("Must Specify A Parameter Name", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
                }

                // Determine the description
                String fieldDescription = (String) parameter.getValue("description");
                if (StringUtilities.isNullOrEmpty(fieldDescription)) {
                    fieldDescription = "";
                }

                // Define the new field
                FieldDefinition parameterFieldDefinition = new FieldDefinition(fieldName, fieldDescription);

                // Determine what type of value we're looking at
                String baseTypeName = (String) parameter.getValue("baseType");
                BaseTypes baseType = BaseTypes.NOTHING;
                if (StringUtilities.isNonEmpty(baseTypeName)) {
                    try {
                        // BaseTypes.valueOf takes the exact constant name, so STRING is accepted
                        // while string becomes a bad-request error.
                        baseType = BaseTypes.valueOf(baseTypeName);
                    } catch (Exception eType) {
                        throw new InvalidRequestException("Invalid Result Type [" + baseTypeName + "]", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
                    }

                    // If we're looking at an InfoTable, we need a datashape name
                    if (baseType == BaseTypes.INFOTABLE) {
                        // An INFOTABLE parameter takes its data shape from the dataShape column
                        // first.
                        String dataShapeName = (String) parameter.getValue("dataShape");

                        // Fall back to the dataShape entry of the JSON aspects
                        if (StringUtilities.isNullOrEmpty(dataShapeName)) {
                            Object aspects = parameter.getPrimitive("aspects");
                            if (aspects instanceof JSONPrimitive) {
                                dataShapeName = ((JSONPrimitive) aspects).getValue().optString("dataShape");
                            }
                        }

                        // if we're infotable, fetch the datashape so that it can be set on the field
                        // definition.
                        if (StringUtilities.isNonEmpty(dataShapeName)) {
                            // A named data shape must exist; an unknown name is a not-found error
                            // rather than being dropped.
                            DataShape ds = getDataShapeManager().getEntity(dataShapeName);
                            if (ds == null) {
                                throw new InvalidRequestException("Invalid Result Data Shape [" + dataShapeName + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
                            }
                            parameterFieldDefinition.getAspects().put("dataShape", new StringPrimitive(dataShapeName));
                        }
                    }
                }

                // see if the required aspect is set on the parameter
                Object aspects = parameter.getPrimitive("aspects");
                if (aspects instanceof JSONPrimitive) {
                    // getBoolean throws JSONException when isRequired is absent, so any JSON
                    // aspects given here must carry that key. Only a true value is stored as an
                    // aspect.
                    boolean isRequired = ((JSONPrimitive) aspects).getValue().getBoolean("isRequired");
                    if (isRequired) {
                        parameterFieldDefinition.getAspects().put("isRequired", new BooleanPrimitive(isRequired));
                    }
                }
                parameterFieldDefinition.setBaseType(baseType);
                // Ordinal follows row order, e.g. the third row gets ordinal 2.
                parameterFieldDefinition.setOrdinal(fieldNumber);

                // Add the field to the service definition
                serviceDefinition.getParameters().addFieldDefinition(parameterFieldDefinition);
            }
        }

        // -------------------------------
        // Set The Result Parameters
        // -------------------------------
        SerializationOptions serializationOptions;
        serializationOptions = new SerializationOptions();
        // Without a resultType, setResultType is skipped; otherwise resultType must be an exact
        // BaseTypes name, and resultAspects, when given, are parsed against that type.
        if (resultType != null) {
            // -------------------------------
            // Parse the aspects into a collection
            // -------------------------------
            AspectCollection aspectCollection = null;
            if (resultAspects != null) {
                aspectCollection = AspectCollection.fromJSON(resultAspects, BaseTypes.valueOf(resultType), serializationOptions);
            }

            FieldDefinition resultFieldDefinition = new FieldDefinition("result", "", BaseTypes.valueOf(resultType), aspectCollection);
            serviceDefinition.setResultType(resultFieldDefinition);
        }
        serviceDefinition.setSourceName(this.getName());
        serviceDefinition.setSourceType(this.getEntityType());

        // -------------------------------
        // Add Service Definition To Thing
        // -------------------------------
        getInstanceShape().getServiceDefinitions().put(serviceDefinition.getName(), serviceDefinition);

        // ----------------------------------------
        // Implement the service using RouteHandler
        // ----------------------------------------
        ServiceImplementation serviceImpl = new ServiceImplementation(serviceName, "");
        // Route is the handler name declared in the class annotation, which binds this
        // implementation to the route handler class.
        serviceImpl.setHandlerName("Route");
        serviceImpl.setSourceName(this.getName());
        serviceImpl.setSourceType(this.getEntityType());

        //Add Route Configuration
        serviceImpl.getConfigurationData().put("Route", generateRouteServiceConfiguration(endpointURI, routeID, endpointDefinition, mappingId));

        // ----------------------------
        // Add Service To Connector
        // ----------------------------
        getInstanceShape().getServiceImplementations().put(serviceName, serviceImpl);

        // Persist Shape
        serializationOptions = new SerializationOptions(SerializationOptions.ModeOption.PERSISTENCE);
        // Persists the shape in persistence mode before the in-memory instance shape is rebuilt.
        ModelProviderUtilities.setJSONPropertyFromID(this.getID(), "thingShape", this.getInstanceShape().toJSON(serializationOptions).get());

        // Need to update the instance shape on the object
        setInstanceShape(new ThingShapeInstance(getInstanceShape()));

        // Handlers are initialized on the rebuilt shape so the new Route implementation gets its
        // handler.
        getInstanceShape().initializeHandlers(this, getThingTemplate().getThingPackage(), null, null, new EntityReference(this));

    }

    @BrilabexServiceDefinition(name = "RemoveRouteDefinition", isPrivate = true, aspects = { "isAdmin:true" }, category = "Routes", description = "Removes a route from the connector (internal use only)")
    public void RemoveRouteDefinition(@BrilabexServiceParameter(name = "serviceName", baseType = "STRING") String serviceName) throws Exception {
        // The route ID is read from the Route configuration before the implementation is removed,
        // because the RoutesRemoved payload below needs it.
        String routeID = (String) (this.getInstanceShape().getServiceImplementation(serviceName).getConfigurationData().getValue("Route", "ID"));

        // -------------------------------------
        // Remove the Service from the connector
        // -------------------------------------
        ShapeHelper.RemoveServiceDefinition(this, serviceName);
        getInstanceShape().getServiceImplementations().remove(serviceName);

        // -----------------------
        // Save the shape changes
        // -----------------------
        SerializationOptions serializationOptions = new SerializationOptions();
        // Saves the shape, then rebuilds the instance shape and reinitializes handlers so the
        // removed service is gone from storage and from the live shape.
        ModelProviderUtilities.setJSONPropertyFromID(this.getID(), "thingShape", this.getInstanceShape().toJSON(serializationOptions).get());

        // Need to update the instance shape on the object
        setInstanceShape(new ThingShapeInstance(getInstanceShape()));
        getInstanceShape().initializeHandlers(this, getThingTemplate().getThingPackage(), null, null, new EntityReference(this));

        // One-row payload built from the RouteIDList data shape, with the removed route's ID in
        // the RouteID column.
        InfoTable payload = InfoTableInstanceFactory.createInfoTableFromDataShape("RouteIDList");
        ValueCollection eventRow = new ValueCollection(payload.getFieldCount());
        eventRow.put(ROUTE_ID_FIELD, new StringPrimitive(routeID));
        payload.addRow(eventRow);
        // notify listeners that the route was removed
        getIntegrationSubsystem().broadcastRouteLifecycleEvent(GenericConnector.ROUTES_REMOVED_EVENT, payload);
    }

    @BrilabexServiceDefinition(name = "ValidateConnection", description = "Validate your connection to the back end system", category = "Routes", isAllowOverride = true, aspects = { "isAsync:false" })
    @BrilabexServiceResult(name = RESULT, baseType = "INFOTABLE", description = "", aspects = { "dataShape:ConnectorStatus" })
    public InfoTable ValidateConnection() {
        // Override this method in your Connector for Validate Connection Service
        return getInfoTableForValidateConnectionFailure(CANNOT_CONFIGURE_GENERIC_CONNECTOR);
    }

    // Builds a one-row result with Status Failed, the given message and this Thing's template
    // name; subclasses can reuse it for their own failures. Example: the base ValidateConnection
    // yields Failed, Cannot configure Generic Connector, and the template name.
    protected InfoTable getInfoTableForValidateConnectionFailure(String message) {
        // Create Result InfoTable with created Datashape
        InfoTable resultInfoTable = new InfoTable();

        // Add Result Values
        resultInfoTable.addField(new FieldDefinition(STATUS, BaseTypes.STRING));
        resultInfoTable.addField(new FieldDefinition(MESSAGE, BaseTypes.STRING));
        resultInfoTable.addField(new FieldDefinition(CONNECTOR_TEMPLATE, BaseTypes.STRING));

        ValueCollection row = new ValueCollection();
        row.put(STATUS, new StringPrimitive(STATUS_FAILED));
        row.put(MESSAGE, new StringPrimitive(message));
        row.put(CONNECTOR_TEMPLATE, new StringPrimitive(getThingTemplateName()));
        resultInfoTable.addRow(row);

        return resultInfoTable;
    }


    //Route Generation Methods
    @BrilabexServiceDefinition(name = "GetServiceResultType", category = "Routes", isAllowOverride = true, isPrivate = true, description = "Get Brilabex service result type for the given endpoint")
    @BrilabexServiceResult(name = "result", baseType = "BASETYPENAME", description = "The service result type")
    public BaseTypes GetServiceResultType(@BrilabexServiceParameter(name = "endpointDefinitionId", baseType = "STRING", description = "The ID of the Endpoint to get the resultType") String endpointDefinitionId) throws InvalidRequestException, JSONException, Exception {

        // Service wrapper that resolves the endpoint by ID and maps its produces MIME type, e.g.
        // application/xml gives XML.
        EndpointDefinition endpointDefinition = this.getEndpointDefinition(endpointDefinitionId);

        return getServiceResultType(endpointDefinition);
    }

    private BaseTypes getServiceResultType(EndpointDefinition endpointDefinition) {
        return convertToBaseType(endpointDefinition.getProduces());
    }

    @BrilabexServiceDefinition(name = "GetServiceParameters", category = "Routes", isAllowOverride = true, isPrivate = true, description = "Get Brilabex service parameters for the given endpoint")
    @BrilabexServiceResult(name = "result", baseType = "INFOTABLE", description = "The service parameters")
    public InfoTable GetServiceParameters(@BrilabexServiceParameter(name = "endpointDefinitionId", baseType = "STRING") String endpointDefinitionId) throws Exception {
        // Resolves the endpoint by ID and returns the table from getServiceParams, which is null
        // for an endpoint with no parameters.
        EndpointDefinition endpointDefinition = this.getEndpointDefinition(endpointDefinitionId);

        return getServiceParams(endpointDefinition);
    }

    // Builds one row per endpoint parameter with name, description, aspects JSON, baseType (the
    // BrilaBex type) and type (the original type); AddRouteDefinition reads these columns. Returns
    // null rather than an empty table when the list is empty, because the table is only created
    // from the first row.
    protected InfoTable getServiceParams(EndpointDefinition endpointDefinition) throws Exception {
        List<ParameterDefinition> parameterList = endpointDefinition.getParameters();
        InfoTable parameters = null;
        for (ParameterDefinition param : parameterList) {
            String origType = param.getType();
            // A missing original type or BrilaBex type defaults to STRING.
            if (origType == null) {
                origType = BaseTypes.STRING.name();
            }
            String twType = param.getTwxBasetype();
            if (twType == null) {
                twType = BaseTypes.STRING.name();
            }
            ValueCollection row = new ValueCollection();
            // isRequired and dataShape go into a JSON aspects object, which AddRouteDefinition
            // later reads for the required flag and as a data shape fallback.
            JSONObject aspects = new JSONObject();
            aspects.put("isRequired", param.isRequired());
            aspects.put("dataShape", param.getTwxDatashape());
            row.put("aspects", new JSONPrimitive(aspects));
            // A parameter that becomes an INFOTABLE only on the BrilaBex side is a File or an
            // array. Its data shape is derived here and overrides the one from getTwxDatashape.
            if (!BaseTypes.INFOTABLE.name().equalsIgnoreCase(origType) && BaseTypes.INFOTABLE.name().equalsIgnoreCase(twType)) {
                // Example: original type file with BrilaBex type INFOTABLE gets dataShape File. An
                // array whose item type is Integer is lower-cased to integer and gets
                // IntegerArrayElement; json and object both map to JSONArrayElement.
                if (origType.equalsIgnoreCase(FILE)) {
                    aspects.put("dataShape", FILE);
                }else {
                        String arrayItemType = StringUtils.lowerCase(param.getArrayItemType());
                        // A blank or unlisted item type throws IllegalArgumentException, which
                        // aborts building the whole table.
                        if (StringUtilities.isBlank(arrayItemType)) {
                            throw new IllegalArgumentException("Illegal Type option: no array type was specified");
                        }
                        switch (arrayItemType) {
                            case "string":
                                aspects.put("dataShape", "StringArrayElement");
                                break;
                            case "integer":
                                aspects.put("dataShape", "IntegerArrayElement");
                                break;
                            case "number":
                                aspects.put("dataShape", "NumberArrayElement");
                                break;
                            case "datetime":
                                aspects.put("dataShape", "DateTimeArrayElement");
                                break;
                            case "boolean":
                                aspects.put("dataShape", "BooleanArrayElement");
                                break;
                            case "long":
                                aspects.put("dataShape", "LongArrayElement");
                                break;
                            case "json":
                            case "object":
                                aspects.put("dataShape", "JSONArrayElement");
                                break;
                            default:
                                throw new IllegalArgumentException("Illegal Type option: must specify datashape for array type " + arrayItemType);
                        }
                }
            }
            row.put("name", new StringPrimitive(param.getName()));
            row.put("description", new StringPrimitive(param.getDescription()));
            // The aspects object is stored again after the possible dataShape override so the row
            // carries the final aspects.
            row.put("aspects", new JSONPrimitive(aspects));
            row.put("baseType", new StringPrimitive(twType));
            row.put("type", new StringPrimitive(origType));
            // The first row's toInfoTable fixes the table's columns, and later rows are added to
            // that table.
            if (parameters == null) {
                parameters = row.toInfoTable();
            } else {
                parameters.addRow(row);
            }
        }
        return parameters;
    }

    @BrilabexServiceDefinition(name = "GenerateRouteServiceConfiguration", category = "System Connector", isPrivate = true, description = "provisions a route service's configurationTable ")
    @BrilabexServiceResult(name = "result", baseType = "JSON", description = "A route service's configurationTable")
    public JSONObject GenerateRouteServiceConfiguration(@BrilabexServiceParameter(name = "endpointId", baseType = "STRING") String endpointId, @BrilabexServiceParameter(name = "mappingId", baseType = "STRING") String mappingId) throws Exception {
        // Service form of the configuration builder: requires endpointId, resolves the definition
        // and returns the Route table, including the EndpointId column, as JSON.
        if (StringUtilities.isNullOrEmpty(endpointId)) {
            throw new InvalidRequestException("Must Specify an endpointId", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        }

        // Get EndpointDefinition
        EndpointDefinition endpointDefinition = this.getEndpointDefinition(endpointId);

        String routeId = this.getRouteId();

        SerializationOptions serializationOptions = new SerializationOptions();
        // The endpoint URI is derived from the route ID by createEndpointUri.
        return (generateRouteServiceConfiguration(endpointId, mappingId, createEndpointUri(routeId), routeId, endpointDefinition.toJSON())).toJSON(serializationOptions);
    }

    // Builds the base Route table, then adds the endpoint ID to its single row.
    private ConfigurationTable generateRouteServiceConfiguration(String endpointId, String mappingId, String endpointUri, String routeId, JSONObject endpointDefinition) throws Exception {
        ConfigurationTable routeTable = this.generateRouteServiceConfiguration(endpointUri, routeId, endpointDefinition, mappingId);
        routeTable.getFirstRow().put("EndpointId", new StringPrimitive(endpointId));
        return routeTable;
    }

    // Builds a one-row Route table with columns ID, EndpointURI, DSL, Version, EndpointId,
    // MappingId and EndpointDefinition. DSL and EndpointId are not set here; Version gets a new
    // GUID on each call, so every rebuild carries a different version. MappingId is set only when
    // non-empty.
    private ConfigurationTable generateRouteServiceConfiguration(String endpointUri, String routeId, JSONObject endpointDefinition, String mappingId) {
        ConfigurationTable routeTable = new ConfigurationTable();
        routeTable.setName("Route");
        routeTable.addField(new FieldDefinition("ID", BaseTypes.STRING));
        routeTable.addField(new FieldDefinition("EndpointURI", BaseTypes.STRING));
        routeTable.addField(new FieldDefinition("DSL", BaseTypes.XML));
        routeTable.addField(new FieldDefinition("Version", BaseTypes.GUID));
        routeTable.addField(new FieldDefinition("EndpointId", BaseTypes.STRING));
        routeTable.addField(new FieldDefinition("MappingId", BaseTypes.STRING));
        routeTable.addField(new FieldDefinition("EndpointDefinition", BaseTypes.JSON));
        ValueCollection row = new ValueCollection(routeTable.getFieldCount());

        row.put("ID", new StringPrimitive(routeId));
        row.put("EndpointURI", new StringPrimitive(endpointUri));
        row.put("Version", GUIDPrimitive.getNewGUID());
        row.put("EndpointDefinition", new JSONPrimitive(endpointDefinition));
        if (!StringUtilities.isNullOrEmpty(mappingId)) {
            row.put("MappingId", new StringPrimitive(mappingId));
        }
        routeTable.addRow(row);
        return routeTable;
    }

    // Prefixes the route ID with the direct: scheme, e.g. route ID ExchangeRouteDirect:Orders
    // gives direct:ExchangeRouteDirect:Orders.
    String createEndpointUri(String routeId) throws Exception {
        return "direct:" + routeId;
    }

    public String getRouteId() throws Exception {
        // Override this method in your connector to specify a prefix for your route's ID like "ExchangeRouteDirect:" or "SAPRouteDirect:"
        return null;
    }

    // End Of route Generation methods

    protected BaseTypes convertToBaseType(String mimeType) {
        // A null mimeType throws NullPointerException in the switch. Any type not listed
        // maps to JSON.
        BaseTypes resultType;
        // Examples: application/xml gives XML, text/plain and plain/text give STRING, and
        // text/html falls to the default JSON. Matching is exact, so a value such as
        // application/json; charset=utf-8 also lands in the default.
        switch (mimeType) {
        case "application/json":
            resultType = BaseTypes.JSON;
            break;
        case "application/xml":
            resultType = BaseTypes.XML;
            break;
        case "text/plain":
        case "plain/text":
            resultType = BaseTypes.STRING;
            break;
        default:
            resultType = BaseTypes.JSON;
            break;
        }
        return resultType;
    }

    // Appends a provision entry whose bean value calls setAsExchangeProperty with this connector's
    // name, the table and the property, e.g. connector C, table T and property P give
    // {"bean":{"configTableProperties":"setAsExchangeProperty('C','T','P')"}}.
    protected void addExchangePropertyFromCachedConfigTable(JSONArray jsonArray, String configTableProperty, String configTableName) throws JSONException {
        JSONObject provision = new JSONObject();
        JSONObject bean = new JSONObject();
        bean.put("configTableProperties", "setAsExchangeProperty('" + getName() + "','" + configTableName + "','" + configTableProperty + "')");
        provision.put(BEAN_ROUTE_DETAIL_KEY, bean);

        jsonArray.put(provision);
    }

    protected JSONArray convertToJsonArray(LinkedHashMap<String, Object> collection) throws JSONException {
        return (addToJsonArray(new JSONArray(), collection));
    }

    // Appends each map entry as its own one-key JSON object in the map's insertion order, e.g.
    // {a=1, b=2} gives [{"a":1},{"b":2}]; the passed array is modified and returned.
    protected JSONArray addToJsonArray(JSONArray jsonArray, LinkedHashMap<String, Object> collection) throws JSONException {
        for (Map.Entry<String, Object> entry : collection.entrySet()) {
            JSONObject tmpJson = new JSONObject();
            tmpJson.put(entry.getKey(), entry.getValue());
            jsonArray.put(tmpJson);
        }
        return jsonArray;
    }

    // Registers this connector with the SSO context; the helper adds it only when SSO is enabled
    // and this connector's AuthenticationType is SSO.
    @Override
    public void addResourceProvider() throws InvalidRequestException, SSOException, Exception {
        this.addResourceProviderToSsoContext(this);
    }

    @Override
    public void removeResourceProvider(boolean isUpdate) throws InvalidRequestException, SSOException {
        this.removeResourceProviderFromSsoContext(this, isUpdate);
    }

    // Throws an internal-error InvalidRequestException when the thread has no SSO context. The
    // instanceof check holds for every GenericConnector, since the class implements
    // ISSOResourceProvider.
    private void addResourceProviderToSsoContext(Thing thing) throws InvalidRequestException, SSOException, Exception {
        if (thing instanceof ISSOResourceProvider) {
            ISSOContext ssoContext = ThreadLocalContext.getSSOContext();
            if (ssoContext == null) {
                throw new InvalidRequestException("ssoContext was not valid", RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR);
            }
                if (ssoContext.isSSOEnabled() && isConnectorSsoSelected(thing))
                    ssoContext.addSSOResourceProvider((ISSOResourceProvider) thing);
        }
    }

    // A Thing that is not a GenericConnector counts as SSO-selected; for a GenericConnector the
    // AuthenticationType setting must equal SSO ignoring case.
    private boolean isConnectorSsoSelected(Thing thing) {
        boolean isAuthTypeSso = true;
        if (thing instanceof GenericConnector) {
            isAuthTypeSso = thing.getStringConfigurationSetting(CONFIGURATION_TABLE_NAME, GenericConnector.AUTHENTICATION_TYPE).equalsIgnoreCase(GenericConnector.AUTHENTICATION_TYPE_SSO);
        }
        return isAuthTypeSso;
    }

    // Throws an internal-error InvalidRequestException when the thread has no SSO context;
    // otherwise removes the provider only when SSO is enabled and isConnectorSsoSelected holds.
    private void removeResourceProviderFromSsoContext(Thing existingThing, boolean isUpdate) throws InvalidRequestException, SSOException {
        ISSOContext ssoContext = ThreadLocalContext.getSSOContext();
        if (ssoContext == null) {
            throw new InvalidRequestException("ssoContext was not valid", RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR);
        }
        if (ssoContext.isSSOEnabled()){
            if (isUpdate && isConnectorSsoSelected(existingThing))
                ssoContext.removeSSOResourceProvider((ISSOResourceProvider) existingThing);
            else if (isConnectorSsoSelected(existingThing))
                ssoContext.removeSSOResourceProvider((ISSOResourceProvider) existingThing);
        }
    }

    // String keys naming connection parameters, such as the connector name, base URL, relative
    // URLs and mapping ID.
    public static class ConnectionParam {
        public static final String CONNECTOR_NAME = "connectorName";
        public static final String CONNECTOR_TYPE = "connectorType";
        public static final String ENDPOINT_DEFINITION = "endpointDefinition";
        public static final String SERVICE_NAME = "serviceName";
        public static final String MAPPING_ID = "MappingId";
        public static final String BASE_URL = "BaseURL";
        public static final String RELATIVE_URL = "RelativeUrl";
        public static final String VALIDATE_CONNECTION_RELATIVE_URL = "ConnectionUrl";
        public static final String RELATIVE_URL_OF_SWAGGER_SPEC = "RelativeUrlOfSwaggerSpec";
    }

    // String keys naming invocation inputs, such as connection and header parameters, endpoint
    // URI, parameter table and result type.
    public static class InvokeParam {
        public static final String CONNECTION_PARAMS = "connectionParams";
        public static final String HEADER_PARAMS = "headerParams";
        public static final String ENDPOINT_URI = "endpointUri";
        public static final String PARAMS_TABLE = "paramsTable";
        public static final String RESULT_TYPE = "resultType";
        public static final String ROUTE_SERVICE_CALL = "routeServiceCall";
    }

    // Parameter and service names of GenerateServiceFromEndpoint, matching those in its service
    // annotations.
    public interface ServiceConstants {

        public static final String PARAMETER_ENDPOINT_DEFINITION_ID = "endpointDefinitionId";
        public static final String PARAMETER_MAPPING_ID = "mappingId";
        public static final String PARAMETER_SERVICE_NAME = "serviceName";
        public static final String SERVICE_GENERATE_SERVICE_FROM_ENDPOINT = "GenerateServiceFromEndpoint";
    }


    @BrilabexServiceDefinition(name = "GetConnectionParameters", category = "System Connector", isPrivate = true, description = " Parameters required to construct protocol-specific connection strings. Individual connectors should override this to provide parameters required to connect to specific types of back end systems.")
    @BrilabexServiceResult(name = "result", baseType = "INFOTABLE", description = "A connection parameters InfoTable")
    public InfoTable GetConnectionParameters() throws Exception {
        // Runs GetCustomConnectionParameters by name so a subclass override of that hook supplies
        // the result; the base hook returns an empty table.
        return processServiceRequestDirect("GetCustomConnectionParameters", new ValueCollection());
    }

    @BrilabexServiceDefinition(name = "GetCustomConnectionParameters", category = "System Connector", isAllowOverride = true, description = " Service hook to allow addition of custom connection properties to what's provided OOTB. The resulting infoTable should have a single row with values for additinal fields specified in that row")
    @BrilabexServiceResult(name = "result", baseType = "INFOTABLE", description = "A connection parameters InfoTable")
    public InfoTable GetCustomConnectionParameters() throws Exception {
        // Base hook: an InfoTable with no fields and no rows.
        return new InfoTable();
    }

    @BrilabexServiceDefinition(name = "GetHeaderParameters", category = "System Connector", isPrivate = true, description = " Parameters required to construct connector-specific headers. Individual connectors should override this to provide header parameters such as authorization headers required to connect to specific types of back end systems.")
    @BrilabexServiceResult(name = "result", baseType = "INFOTABLE", description = "A header parameters InfoTable")
    public InfoTable GetHeaderParameters() throws Exception {
        // Runs GetCustomHeaderParameters by name so a subclass override of that hook supplies the
        // headers; the base hook returns an empty table.
        return processServiceRequestDirect("GetCustomHeaderParameters", new ValueCollection());

    }

    @BrilabexServiceDefinition(name = "GetCustomHeaderParameters", category = "System Connector", isAllowOverride = true, description = " Service hook to allow addition of custom headers to what's provided OOTB. The resulting infoTable should have a single row with values for additinal fields specified in that row")
    @BrilabexServiceResult(name = "result", baseType = "INFOTABLE", description = "A connection parameters InfoTable")
    public InfoTable GetCustomHeaderParameters() throws Exception {
        return new InfoTable();
    }

    @BrilabexServiceDefinition(name = "RefreshEndpointCache", category = "System Connector", description = " Service to refresh the endpoint cache")
    @BrilabexServiceResult(name = "result", baseType = "INFOTABLE", description = "A confirmation message that the endpoint was refreshed")
    public InfoTable RefreshEndpointCache() throws Exception {
        // Clears the endpoint cache, then reports a one-row table with Message set to Success.
        resetConnectorCache();

        InfoTable resultInfoTable = new InfoTable();
        resultInfoTable.addField(new FieldDefinition(MESSAGE, BaseTypes.STRING));
        ValueCollection row = new ValueCollection();
        row.put(MESSAGE, new StringPrimitive(STATUS_SUCCESS));
        resultInfoTable.addRow(row);

        return resultInfoTable;
    }

    // Gets this connector's cache instance with the RefreshIntervalInMinutes setting, clears it,
    // then runs clearCacheDependencies so subclass caches built on endpoints are cleared as well.
    // RefreshEndpointCache calls it, and so does handleConfigTableUpdate whenever a configuration
    // table changes.
    private void resetConnectorCache() {
        LOG.debug("Reset endpoint cache for Connector {}", getName());

        long refreshInterval = (Long) getConfigurationSetting(CONFIGURATION_TABLE_NAME, REFRESH_INTERVAL_IN_MINUTES);
        ConnectorCache connectorCache = ConnectorCache.getConnectorCacheInstance(getName(), refreshInterval);
        connectorCache.clear(connectorCache);
        clearCacheDependencies();
    }

    /**
     * Hook for subclasses to clear further caches that depend on the endpoint cache.
     **/

    protected void clearCacheDependencies() {
    };
}
