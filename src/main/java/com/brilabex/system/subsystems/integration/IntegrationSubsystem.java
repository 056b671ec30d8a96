/*
 * Routes service calls to connected integration runtime things, picking one in round-robin order
 * and skipping any runtime that has not yet handled a route lifecycle event for the target
 * endpoint. Lifecycle events go to every runtime. Before the broadcast, the named endpoints are
 * marked as in progress on all runtimes, and each runtime is cleared from that mark once its own
 * broadcast call ends, whether it succeeded or failed. The subsystem also gathers route XML and
 * password-free configuration tables from connector things. It keeps mapping JSON rows keyed by
 * mapping ID in a hidden configuration table and refuses to delete maps that a connector service
 * still references.
 */
package com.brilabex.system.subsystems.integration;

import com.codahale.metrics.Counter;
import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.entities.utils.EntityUtilities;
import com.brilabex.implementation.ServiceImplementation;
import com.brilabex.implementation.collections.ServiceImplementationCollection;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinitions;
import com.brilabex.metadata.annotations.BrilabexDataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexFieldDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.metrics.MetricInfo;
import com.brilabex.metrics.MetricsStateManager;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.subsystems.Subsystem;
import com.brilabex.system.subsystems.SubsystemSingleton;
import com.brilabex.things.Thing;
import com.brilabex.things.connected.RemoteThing;
import com.brilabex.thingtemplates.ThingTemplate;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.ConfigurationTable;
import com.brilabex.types.InfoTable;
import com.brilabex.types.NamedObject;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.JSONPrimitive;
import com.brilabex.types.primitives.PasswordPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.XMLPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Declares the hidden multi-row table behind StoreMapping, GetMapping and DeleteMappings. The
 * lookups below find rows with a probe row that holds only MappingId.
 */
@BrilabexConfigurationTableDefinitions(tables = {
		@BrilabexConfigurationTableDefinition(
		name = IntegrationSubsystem.API_MAPPING_STORE, 
		description = "Message Store Settings", 
		isHidden=true, 
		isMultiRow = true, 
		dataShape = 
				@BrilabexDataShapeDefinition(fields = {
						@BrilabexFieldDefinition(
								name = IntegrationSubsystem.API_MAPPING_ID, 
								description="Mapping Id", 
								baseType = "STRING", 
								aspects = {
										"isPrimaryKey:true"
								}, 
								ordinal = 1),
						@BrilabexFieldDefinition(
								name = IntegrationSubsystem.API_NAME, 
								description = "The API/endpoint for which this mapping was created", 
								baseType = "JSON", 
								ordinal = 2),
						@BrilabexFieldDefinition(
								name = IntegrationSubsystem.CONNECTOR_NAME, 
								description = "The API/endpoint for which this mapping was created", 
								baseType = "STRING", 
								ordinal = 3),
						@BrilabexFieldDefinition(
								name = IntegrationSubsystem.API_MAPPING_JSON, 
								description = "The Mapping JSON", 
								baseType = "JSON", 
								ordinal = 4) 
						})) 
		
		}) 
public class IntegrationSubsystem extends Subsystem {


	// Column names of the per-connector configuration table built in CollectConnectorRoutes.
	public static final String CONFIG_TABLE_NAME_FIELD = "connectorName";
	public static final String CONFIG_TABLE_TABLE_NAME_FIELD = "configTableName";
	public static final String CONFIG_TABLE_INFO_FIELD =  "configTableInfo";
	// Boolean property on each runtime thing. When it is false, Invoke will not pick that runtime.
	// It is set to false when a broadcast to that runtime throws.
	public static final String IR_STATUS_AVAILABLE_FOR_REQUESTS = "AvailableForRequests";
	public static final String API_MAPPING_STORE = "APIMappingStore";
	public static final String API_MAPPING_ID = "MappingId";
	static final String API_NAME = "ApiName";
	static final String CONNECTOR_NAME = "ConnectorName";
	static final String API_MAPPING_JSON = "MappingJSON";
	private static final Logger LOG = LogUtilities.getInstance().getApplicationLogger(IntegrationSubsystem.class.getName());
	private static final long serialVersionUID = 1L;
	private static final String CONNECTOR_ROUTES_FIELD = "connectorRoutes";
	private static final String CONNECTOR_CONFIG_TABLE_FIELD = "connectorConfigTable";
	// Has the same text as CONFIG_TABLE_NAME_FIELD, so both result tables name their connector
	// column the same way.
	private static final String ROUTE_NAME_FIELD = "connectorName";
	private static final String ROUTE_INFO_FIELD = "routeInfo";
	private static final SubsystemSingleton<IntegrationSubsystem> singleton = new SubsystemSingleton<>(IntegrationSubsystem.class);
	// Maps an endpoint URI to the names of runtimes that have not yet finished a lifecycle
	// broadcast for it. An entry is removed once its list empties, so a missing key means every
	// runtime may serve that endpoint.
	private Map<String, List<String>> endpointDeploymentsInProgress;
	private static ThingManager thingManager = ThingManager.getInstance();
	// Index into the available-runtime list that was chosen last. The start value -1 makes the
	// first pick index 0.
	private int lastSelectedRuntime;
	// Assigned in registerMetrics, so it stays null until initializeSubsystem has run.
	private Counter requestCounter;


	public IntegrationSubsystem() {
		super();
		endpointDeploymentsInProgress = Collections.synchronizedMap(new LinkedHashMap<>());
		lastSelectedRuntime = -1;
	}

	public static IntegrationSubsystem getSubsystemInstance() {
		return singleton.getInstance();
	}

	@Override
	protected void initializeSubsystem() throws Exception {
		LOG.debug("Initializing IR Subsystem");
		// The base subsystem initializes before the metrics are registered.
		super.initializeSubsystem();
		registerMetrics();
	}

	private void registerMetrics() {
		// Both gauges are lambdas, so they recount connectors and connected runtimes each time the
		// metric is read, not once at registration.
		MetricsStateManager.registerGauge(MetricInfo.INTEGRATION_NUMBER_OF_CONNECTORS, () -> getConnectorThings().size());
		MetricsStateManager.registerGauge(MetricInfo.INTEGRATION_NUMBER_OF_IR_INSTANCES, this::getIntegrationRuntimeCount);
		requestCounter = MetricsStateManager.addOrGetCounter(MetricInfo.INTEGRATION_REQUEST_COUNT);
	}
	
	@Override
	public void Restart() throws Exception {
		super.Restart();
		// The counter has no reset, so subtracting its current value brings it back to zero. This
		// relies on registerMetrics having already set requestCounter.
		requestCounter.dec(requestCounter.getCount());
	}

	// Forwards the call to one integration runtime's own Invoke service and returns that runtime's
	// result table unchanged. It fails with a service-unavailable status when the subsystem is
	// stopped, when no runtime is available, or when every available runtime is still busy with a
	// deployment for endpointUri.
	@BrilabexServiceDefinition(name = "Invoke", isAllowOverride = false)
	@BrilabexServiceResult(baseType = "INFOTABLE", name = "result")
	public InfoTable Invoke(
	    @BrilabexServiceParameter(baseType = "STRING", name = "endpointUri") String endpointUri,
	    @BrilabexServiceParameter(baseType = "INFOTABLE", name = "paramsTable") InfoTable paramsTable,
			@BrilabexServiceParameter(baseType = "INFOTABLE", name = "headerParams") InfoTable headerParams,
			@BrilabexServiceParameter(baseType = "INFOTABLE", name = "connectionParams") InfoTable connectionParams,
	    @BrilabexServiceParameter(baseType = "BASETYPENAME", name = "resultType") String resultType,
	    @BrilabexServiceParameter(baseType = "BOOLEAN", name = "routeServiceCall", aspects = {"defaultValue:false"}) Boolean routeServiceCall) throws Exception {

		if (!isRunning()) {
			throw new InvalidRequestException(String.format("%s is stopped", getName()), RESTAPIConstants.StatusCode.STATUS_SERVICE_UNAVAILABLE);
		}
		
		// The runtime receives these values under the same parameter names. routeServiceCall is
		// not forwarded.
		ValueCollection params = new ValueCollection();
		params.SetStringValue("endpointUri", endpointUri);
		params.SetInfoTableValue("paramsTable", paramsTable);
		params.SetInfoTableValue("headerParams", headerParams);
		params.SetInfoTableValue("connectionParams", connectionParams);
		params.SetStringValue("resultType", resultType);

		// Only calls flagged routeServiceCall are counted. The count happens before a runtime is
		// chosen, so a call later rejected for lack of a runtime is still counted.
		if(routeServiceCall) {
		  requestCounter.inc();
    }
		
		// This call itself throws when no runtime is available at all. It returns null only when
		// every available runtime is listed as in progress for this endpoint.
		RemoteThing runtime = getNextAvailableIntegrationRuntime(endpointUri);
		if (runtime == null) {
			throw new InvalidRequestException(String.format("No Integration Runtime available for %s", endpointUri), RESTAPIConstants.StatusCode.STATUS_SERVICE_UNAVAILABLE);
		}
		return runtime.processServiceRequestDirect("Invoke", params);
	}

	// Without an endpoint list, no endpoints are marked as in progress and no per-runtime cleanup
	// runs.
	public void broadcastRouteLifecycleEvent(String eventName, InfoTable eventPayload) throws Exception {
		broadcastRouteLifecycleEvent(eventName, eventPayload, null);
	}

	public void broadcastRouteLifecycleEvent(String eventName, InfoTable eventPayload, List<String> endpointUris) throws Exception {
		ValueCollection params = new ValueCollection();
		params.SetStringValue("eventName", eventName);
		// Password fields, including those inside nested infotables, are removed before the
		// payload goes to any runtime.
		params.SetInfoTableValue("eventPayload", filterPasswordPrimitive(eventPayload));

		// Marks each endpoint as in progress on every runtime, whether or not it is available.
		// This is skipped for "RoutesRemoved". If no runtime exists, getAllIntegrationRuntimes
		// throws here and the exception leaves this method, unlike the broadcast below, which only
		// logs that case.
		if(endpointUris != null && !endpointUris.isEmpty() && !"RoutesRemoved".equals(eventName)) {
			List<RemoteThing> irs = getAllIntegrationRuntimes(false);
			for(String endpoint : endpointUris) {
				// An existing list is appended to, so names can repeat. For example, two
				// overlapping broadcasts for /orders list runtime A twice, and A stays in progress
				// until both broadcasts to A have ended, because each cleanup removes one
				// occurrence.
				List<String> unavailableRuntimes = endpointDeploymentsInProgress.computeIfAbsent(endpoint, key -> new ArrayList<>(irs.size()));
				irs.forEach(runtime -> unavailableRuntimes.add(runtime.getName()));
			}
		}

		// Built only when endpoints are given. broadcastServiceRequest runs it once per runtime
		// after that runtime's call, on success and on failure alike. For "RoutesRemoved" nothing
		// was added, so it only clears names left from earlier broadcasts.
		Consumer<RemoteThing> enableRemoteThingForEndpoint = (endpointUris != null && !endpointUris.isEmpty()) ? (remoteThing) -> endpointUris.forEach(endpoint -> {
			//clean up the map if the uri has no runtimes in
			//progress
			List<String> irsInProgressForEndpoint = endpointDeploymentsInProgress.get(endpoint);
			// The endpoint was never marked, or it has already been cleared by an earlier
			// runtime's cleanup.
			if (irsInProgressForEndpoint == null) {
				return;
			}
			irsInProgressForEndpoint.remove(remoteThing.getName());
			// Removing the empty list lets the containsKey check in
			// getNextAvailableIntegrationRuntime treat the endpoint as free on every runtime
			// again.
			if(irsInProgressForEndpoint.size() == 0){
				endpointDeploymentsInProgress.remove(endpoint);
			}
		}) : null;

		broadcastServiceRequest("ReceiveRouteLifecycleEvent", params, enableRemoteThingForEndpoint);
	}

	// Returns one row with two infotable columns. The first holds each distinct route's DSL XML
	// with the name of its connector. The second holds one row per connector configuration table,
	// with password values removed.
	@BrilabexServiceDefinition(name = "CollectConnectorRoutes")
	@BrilabexServiceResult(baseType = "INFOTABLE", name = "result")
	public InfoTable CollectConnectorRoutes() throws Exception {
		// Keyed by route ID, so a route found in several services or connectors is emitted once.
		// The last one visited sets both its XML and its connector name.
		Map<String, XMLPrimitive> uniqueRoutes = new HashMap<String, XMLPrimitive>();
		Map<String, String> idThingMap = new HashMap<String, String>();
		InfoTable configTable = new InfoTable();
		configTable.addField(new FieldDefinition(CONFIG_TABLE_INFO_FIELD, BaseTypes.INFOTABLE));
		configTable.addField(new FieldDefinition(CONFIG_TABLE_NAME_FIELD, BaseTypes.STRING));
		configTable.addField(new FieldDefinition(CONFIG_TABLE_TABLE_NAME_FIELD, BaseTypes.STRING));
		ValueCollection row;

		EntityReferenceCollection things = getConnectorThings();
		for (EntityReference entity : things) {
			Thing thing = (Thing)entity.getReferenceDirect();
			if (LOG.isDebugEnabled()) {
				LOG.debug("CollectConnectorRoutes() adding connector configuration: connector=" + thing.getName());
			}

			//create a new infotable and fill it with connector config tables and connector names
			InfoTable configTableNames = thing.GetConfigurationTables();
			// One output row per configuration table of each connector, holding the filtered
			// table, the connector name and the table name.
			for (ValueCollection namesRow : configTableNames.getRows()) {
				String tableName = namesRow.getStringValue("name");
				row = new ValueCollection();
				row.SetInfoTableValue(CONFIG_TABLE_INFO_FIELD, filterPasswordPrimitive(thing, tableName));
				row.SetStringValue(CONFIG_TABLE_NAME_FIELD, thing.getName());
				row.SetStringValue(CONFIG_TABLE_TABLE_NAME_FIELD, tableName);
				configTable.addRow(row);
			}
			//for each connector Get all services they have
			ServiceImplementationCollection services = thing.getExtendedShape().getServiceImplementations();


			// Only services whose handler is "Route" contribute. Their ID and DSL are read from
			// the service's "Route" configuration table.
			for (ServiceImplementation service : services.values()) {
				if (StringUtils.equals(service.getHandlerName(), "Route")) {
					String id = (String) service.getConfigurationData().getValue("Route", "ID");
					uniqueRoutes.put(id, ((XMLPrimitive)service.getConfigurationData().getPrimitive("Route", "DSL")));
					idThingMap.put(id, thing.getName());
				}
			}
		}


		//Create a new infotable for the route xml and the connector name
		InfoTable routeTable = new InfoTable();
		routeTable.addField(new FieldDefinition(ROUTE_INFO_FIELD, BaseTypes.XML));
		routeTable.addField(new FieldDefinition(ROUTE_NAME_FIELD, BaseTypes.STRING));
		// Rows follow HashMap iteration order, so route order is not stable between calls.
		for (Map.Entry<String, XMLPrimitive> route: uniqueRoutes.entrySet()) {
			row = new ValueCollection();
			row.put(ROUTE_INFO_FIELD, route.getValue());
			row.SetStringValue(ROUTE_NAME_FIELD, idThingMap.get(route.getKey()));
			routeTable.addRow(row);
		}
		InfoTable result = new InfoTable();
		result.addField(new FieldDefinition(CONNECTOR_ROUTES_FIELD, BaseTypes.INFOTABLE));
		result.addField(new FieldDefinition(CONNECTOR_CONFIG_TABLE_FIELD, BaseTypes.INFOTABLE));
		row = new ValueCollection();
		row.SetInfoTableValue(CONNECTOR_ROUTES_FIELD, routeTable);
		row.SetInfoTableValue(CONNECTOR_CONFIG_TABLE_FIELD, configTable);
		result.addRow(row);
		return result;
	}


	// Inserts or replaces the mapping row whose ID matches, then persists the table. Calling it
	// again with the same ID overwrites the API name, connector and JSON.
	@BrilabexServiceDefinition(name = "StoreMapping", description = "Persist the mapping rule JSON with the specified ID")
	public void StoreMapping (@BrilabexServiceParameter(name = IntegrationSubsystem.API_MAPPING_ID, description = "The mapping rule Id", baseType = "STRING") String mappingId, 
			@BrilabexServiceParameter(name = IntegrationSubsystem.API_NAME, description = "The api/endpoint for which this mapping rule was created.", baseType = "JSON") JSONObject apiName, 
			@BrilabexServiceParameter(name = IntegrationSubsystem.CONNECTOR_NAME, description = "The connector on which this apiMap was generated.", baseType = "STRING") String connectorName, 
			@BrilabexServiceParameter(name = IntegrationSubsystem.API_MAPPING_JSON, description = "The mapping rule JSON", baseType = "JSON") JSONObject mappingJson) throws Exception {
		
		ValueCollection row = new ValueCollection();
		row.put(API_MAPPING_ID, new StringPrimitive(mappingId));
		row.put(API_NAME, new JSONPrimitive(apiName));
		row.put(CONNECTOR_NAME, new StringPrimitive(connectorName));
		row.put(API_MAPPING_JSON, new JSONPrimitive(mappingJson));
		// A probe row that holds only the ID is what findIndex matches against.
		ValueCollection mappingRowClone = new ValueCollection();
		mappingRowClone.put(API_MAPPING_ID, new StringPrimitive(mappingId));
		ConfigurationTable mappingStore = getConfigurationTable(API_MAPPING_STORE);

		int index = mappingStore.findIndex(mappingRowClone);
		// A negative index means the ID is new, so the row is appended. Otherwise the existing row
		// at that position is replaced.
		if (index < 0) {
			mappingStore.addRow(row);
		} else {
			mappingStore.setRow(index, row);
		}
		// Writes the configuration tables so that the change outlasts a restart.
		SaveConfigurationTables();
	}

	// Returns the stored mapping JSON for the ID. When no row matches, it returns an empty JSON
	// object rather than null.
	@BrilabexServiceDefinition(name = "GetMapping", description = "Retrieve the mapping JSON for the given ID")
	@BrilabexServiceResult(baseType = "JSON", name = "result")
	public JSONObject GetMapping (@BrilabexServiceParameter(name = IntegrationSubsystem.API_MAPPING_ID, description = "The mapping rule Id", baseType = "STRING") String mappingId) throws Exception {

		ValueCollection mappingRowClone = new ValueCollection();
		mappingRowClone.put(API_MAPPING_ID, new StringPrimitive(mappingId));

		ConfigurationTable mappingStore = getConfigurationTable(API_MAPPING_STORE);
		int index = mappingStore.findIndex(mappingRowClone);

		if (index > -1) {
			ValueCollection resultRow = mappingStore.getRow(index);
			LOG.debug("The retrieved  mapping rule JSON is " + resultRow.getStringValue(API_MAPPING_JSON));
			return  (JSONObject) resultRow.get(API_MAPPING_JSON).getValue();
		}

		return  new JSONObject();
	}

	// Expects the IDs as a JSON array under the key "array". If that key is missing or not an
	// array, nothing is deleted or saved. Unknown IDs are skipped. IDs still used by a service are
	// collected, and all other IDs are removed.
	@BrilabexServiceDefinition(name = "DeleteMappings", description = "Delete the mapping JSON corresponding to the given ID")
	public void DeleteMappings (@BrilabexServiceParameter(name = "MappingIds", description = "The mapping rule Ids", baseType = "JSON") JSONObject mappingIds) throws Exception {
		JSONArray mappingIdsJsonArray = mappingIds.optJSONArray("array");

		if (mappingIdsJsonArray != null) {
			StringBuilder mappingIdsInUse = new StringBuilder();
			for (int i=0; i< mappingIdsJsonArray.length(); i++) {
				String mappingId = mappingIdsJsonArray.getString(i);
				ValueCollection row = getRowContainingMappingId(mappingId);
				if (row != null) {
					if (isMappingIdInUse(row)) {
						mappingIdsInUse.append(mappingId).append(", ");
					} else {
						LOG.debug("Deleting  mapping rule JSON for id {}", mappingId);
						// The index is looked up again for each ID because earlier removals shift
						// row positions.
						ConfigurationTable mappingStore = getConfigurationTable(API_MAPPING_STORE);
						mappingStore.removeRow(findIndex(mappingId, mappingStore));
					}
				}
			}
			// Saving happens before the in-use error is thrown, so free maps stay deleted. For
			// example, with IDs ["a","b"] where b is in use, a is removed and saved, and then the
			// error names b.
			SaveConfigurationTables();
			if (mappingIdsInUse.length() > 0) {
				// The substring drops the trailing ", " left by the last appended ID.
				throw new RuntimeException(String.format("The following maps cannot be deleted because they are associated with one or more services: %s.", mappingIdsInUse.substring(0, mappingIdsInUse.length() - 2)));
			}
		}
	}

	// A mapping is in use when any service on the row's connector has that MappingId in its Route
	// table. If the connector cannot be found, the mapping counts as not in use, so it can be
	// deleted.
	private boolean isMappingIdInUse(ValueCollection row) {
		String connectorName = row.getStringValue(IntegrationSubsystem.CONNECTOR_NAME);
		Thing connector = getThingManager().getEntityDirect(connectorName);
		boolean mappingIdInUse = false;
		if (connector != null) {
			ServiceImplementationCollection services = connector.getInstanceShape().getServiceImplementations();
			// Services with no Route table yield "", which never equals a stored non-empty ID.
			mappingIdInUse = services.values().stream().anyMatch(service -> row.getStringValue(IntegrationSubsystem.API_MAPPING_ID).equals(getMappingIdFromServiceImplementation(service)));
		}

		return mappingIdInUse;
	}

	// Returns the stored row for the ID, or null when the table has no match.
	private ValueCollection getRowContainingMappingId(String mappingId) throws Exception {
		ValueCollection row = null;
		ConfigurationTable mappingStore = getConfigurationTable(API_MAPPING_STORE);
		int index = findIndex(mappingId, mappingStore);
		if (index > -1) {
			row = mappingStore.getRow(index);
		}
		return row;
	}

	// Returns the row position for the ID, or a negative value when it is absent.
	private int findIndex(String mappingId, ConfigurationTable mappingStore) {
		ValueCollection mappingRowClone = new ValueCollection();
		mappingRowClone.put(API_MAPPING_ID, new StringPrimitive(mappingId));
		return mappingStore.findIndex(mappingRowClone);
	}

	// When the ID is unknown, the result is an infotable with no fields and no rows.
	@BrilabexServiceDefinition(name = "GetServiceListForApiMap", description = "Gets a list of services that use a given APIMap")
	@BrilabexServiceResult(baseType = "INFOTABLE", name = "result")
	public InfoTable GetServiceListForApiMap (@BrilabexServiceParameter(name = IntegrationSubsystem.API_MAPPING_ID, description = "The mapping rule Id", baseType = "STRING") String mappingId) throws Exception {
		InfoTable services = new InfoTable();
		ValueCollection row = getRowContainingMappingId(mappingId);
		if (row != null) {
			services = getServices(row, services);
		}
		return services;
	}

	// Adds a ServiceName field to the given table, then adds one row for each service on the
	// mapping's connector that references the mapping's ID. An unknown connector leaves the field
	// with no rows.
	private InfoTable getServices(ValueCollection row, InfoTable servicesIT) {
		String connectorName = row.getStringValue(IntegrationSubsystem.CONNECTOR_NAME);
		Thing connector = getThingManager().getEntityDirect(connectorName);

		servicesIT.addField(new FieldDefinition("ServiceName", BaseTypes.STRING));
		if (connector != null) {
			ServiceImplementationCollection services = connector.getInstanceShape().getServiceImplementations();
			services.values().stream()
				.filter(service -> row.getStringValue(IntegrationSubsystem.API_MAPPING_ID).equals(getMappingIdFromServiceImplementation(service)))
				.map(NamedObject::getName).forEach(serviceName -> addToInfoTable(serviceName, servicesIT));

		}
		return servicesIT;
	}

	private void addToInfoTable(String serviceName, InfoTable it) {
		ValueCollection vc = new ValueCollection();
		vc.put("ServiceName", new StringPrimitive(serviceName));
		it.addRow(vc);
	}

	// Reads MappingId from the first row of the service's "Route" configuration table. It returns
	// "" instead of null so that callers can compare without null checks.
	private String getMappingIdFromServiceImplementation(ServiceImplementation service) {
		String mappingId = null;

		ConfigurationTable config = service.getConfigurationData().getConfigurationTable("Route");
		if (config != null && config.getRowCount() > 0) {
			mappingId = config.getFirstRow().getStringValue(IntegrationSubsystem.API_MAPPING_ID);
		}

		return mappingId == null ? "" : mappingId;
	}

	// Sends the request to every runtime, available or not. When none exist, it logs and returns
	// without running postProcess. A failure on one runtime does not stop delivery to the others.
	private void broadcastServiceRequest(String serviceName, ValueCollection params, Consumer<RemoteThing> postProcess) {
		List<RemoteThing> runtimes;
		try {
			runtimes = getAllIntegrationRuntimes(false);
		}
		catch(InvalidRequestException e){
			LOG.debug("No runtimes available to receive broadcast of service {}", serviceName);
			return;
		}

		for(RemoteThing runtime : runtimes) {
			try{
				runtime.processServiceRequestDirect(serviceName, params);
			}catch(Exception e){
				LOG.error("Failed to broadcast request for {} to runtime {}", serviceName, runtime.getName());
				LOG.error("Failed Broadcast Message", e);
				try {
					// Marking the runtime unavailable keeps Invoke from picking it until the flag
					// is set to true again.
					runtime.setPropertyValue(IR_STATUS_AVAILABLE_FOR_REQUESTS, new BooleanPrimitive(false));
				} catch (Exception e1) {
					LOG.error("Runtime {} needs to go offline; but couldn't due to {}", runtime.getName(), e1.getMessage());
				}
			}finally{
				// Runs in finally so that the in-progress bookkeeping is cleared for this runtime
				// even when its call failed.
				if(postProcess != null) {
					postProcess.accept(runtime);
				}
			}
		}
	}

	// Round-robin over the available runtimes, starting after the last pick and trying each
	// runtime at most once. For example, with 3 runtimes and lastSelectedRuntime 1, the order
	// tried is 2, then 0, then 1. It returns null if all three are in progress for endpointUri.
	private RemoteThing getNextAvailableIntegrationRuntime(String endpointUri) throws InvalidRequestException {
		List<RemoteThing> runtimes = getAllIntegrationRuntimes(true);
		int runtimeCount = runtimes.size();
		int i1;
		RemoteThing selected = null;
		for(int i = 0; i < runtimes.size(); i++) {
			// The list is rebuilt on every call, so a stored index that is now past the end wraps
			// to 0.
			if(lastSelectedRuntime + 1 >= runtimeCount) {
				i1 = 0;
			}
			else{
				i1 = lastSelectedRuntime + 1;
				lastSelectedRuntime = i1;
			}
			lastSelectedRuntime = i1;

			RemoteThing potential = runtimes.get(lastSelectedRuntime);
			
			// A runtime is eligible when the endpoint has no in-progress entry or when that entry
			// does not list this runtime.
			if(!endpointDeploymentsInProgress.containsKey(endpointUri) || !endpointDeploymentsInProgress.get(endpointUri).contains(potential.getName())) {
				selected = potential;
				break;
			}
		}
		if(selected != null) {
			LOG.debug("Selected IntegrationRuntime Instance = {}", selected.getName());
		}

		return selected;
	}

	// Collects the things that depend on the IntegrationRuntime template. With availableOnly set,
	// runtimes whose availability flag is false are dropped. It throws a service-unavailable
	// exception when the dependency lookup fails or when no runtime is left.
	private List<RemoteThing> getAllIntegrationRuntimes(boolean availableOnly) throws InvalidRequestException {

		ThingTemplate irTemplate = (ThingTemplate)EntityUtilities.findEntityDirect("IntegrationRuntime", RelationshipTypes.BrilabexRelationshipTypes.ThingTemplate);
		List<RemoteThing> integrationRuntimes = new ArrayList<RemoteThing>();
		EntityReferenceCollection things = null;
		try {
			things = EntityUtilities.getAllIncomingDependencies(irTemplate).getEntityCollection(RelationshipTypes.BrilabexRelationshipTypes.Thing);
		} catch(Exception e) {
			LOG.error("No Integration Runtime Connected", e);
		}
		if (things == null) {
			throw new InvalidRequestException("No Integration Runtime Connected", RESTAPIConstants.StatusCode.STATUS_SERVICE_UNAVAILABLE);
		}
		for (EntityReference entity : things) {
			RemoteThing runtime = (RemoteThing)entity.getReferenceDirect();
			// A runtime whose status property cannot be read or cast is logged and left out of the
			// list.
			try {
				BooleanPrimitive isAvailable = (BooleanPrimitive)runtime.getPropertyValue(IR_STATUS_AVAILABLE_FOR_REQUESTS);

				if(availableOnly && !isAvailable.getValue()) {
					continue;
				}
				integrationRuntimes.add(runtime);
			} catch(Exception e) {
				LOG.error("Error getting IR status", e);
			}
		}
		if (integrationRuntimes.isEmpty()) {
			String message = "Unable to Invoke Service : No Integration Runtime Connected, Contact Administrator for Further Information";
			throw new InvalidRequestException("Unable to Invoke Service : No Integration Runtime Connected, Contact Administrator for Further Information", RESTAPIConstants.StatusCode.STATUS_SERVICE_UNAVAILABLE);
		}
		return integrationRuntimes;
	}

	// Static access to the ThingManager instance that was captured when the class loaded.
	public static ThingManager getThingManager() {
		return thingManager;
	}
	
	// Connector things are those found as incoming Thing dependencies of the GenericConnector
	// template.
	private EntityReferenceCollection getConnectorThings() {
		ThingTemplate connectorTemplate = (ThingTemplate)EntityUtilities.findEntityDirect("GenericConnector", RelationshipTypes.BrilabexRelationshipTypes.ThingTemplate);
		return EntityUtilities.getAllIncomingDependencies(connectorTemplate).getEntityCollection(RelationshipTypes.BrilabexRelationshipTypes.Thing);
	}

	// Counts only the runtimes that report themselves as connected, regardless of their
	// availability flag.
	private int getIntegrationRuntimeCount() {
		EntityReferenceCollection erc = EntityUtilities
				.getIncomingDependenciesForEntity(new EntityReference("IntegrationRuntime",
						RelationshipTypes.BrilabexRelationshipTypes.ThingTemplate))
				.getEntityCollection(RelationshipTypes.BrilabexRelationshipTypes.Thing);
		return erc.stream().filter(e -> ((RemoteThing) e.getReferenceDirect()).isConnected()).collect(Collectors.toList()).size();
	}

	// Fetches one named configuration table from the connector and returns a copy with password
	// fields and values removed.
	private InfoTable filterPasswordPrimitive(Thing connector, String tableName) throws Exception {
		InfoTable configTable = connector.GetConfigurationTable(tableName);
		return filterPasswordPrimitive(configTable);
	}

	// Builds a new table that has every field of the input except those of base type PASSWORD.
	// Each row keeps every value except PasswordPrimitive ones, and nested infotables are filtered
	// recursively. A null input gives an empty table with no fields.
	private InfoTable filterPasswordPrimitive(InfoTable configTable) {
		InfoTable passwordFilteredInfoTable = new InfoTable();
		if (configTable != null) {
			configTable.getDataShape()
					.getFields()
					.entrySet()
					.stream()
					.forEach(entry -> {
						FieldDefinition field = entry.getValue();
						if(!field.getBaseType().equals(BaseTypes.PASSWORD)){
							passwordFilteredInfoTable.addField(field);
						}
					});

			configTable.getRows().stream().forEach(vc -> {
				ValueCollection newRow = new ValueCollection();
				passwordFilteredInfoTable.addRow(newRow);

				vc.entrySet().stream().forEach(entry -> {
					IPrimitiveType value = entry.getValue();
					//filter infotable fields
					if(value instanceof InfoTablePrimitive){
						// Recursion strips passwords at any depth of nested infotables.
						value = new InfoTablePrimitive(filterPasswordPrimitive(((InfoTablePrimitive) value).getValue()));
					}

					// Values are dropped by their runtime type, so a password value is removed
					// even when its field definition is not PASSWORD.
					if(!(value instanceof PasswordPrimitive)){
						newRow.put(entry.getKey(), value);
					}
				});
			});
		}

		return passwordFilteredInfoTable;
	}

	// Delegates to the base migration, passing this subsystem's monitoring mashup name.
	@Override
	public void migrateHomeMashup(boolean persist) throws Exception {
		migrateHomeMashup(persist, "MonitoringIntegrationSubsystem");
	}
}
