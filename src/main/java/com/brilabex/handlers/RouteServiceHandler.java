/*
 * Runs a configured route by forwarding the call to the IntegrationSubsystem's Invoke service.
 * Incoming parameters are first filtered so that empty optional values are dropped and empty
 * required values fail the call. For GenericConnector providers, the connector's connection and
 * header parameters are also sent, enriched with the endpoint definition, mapping id and names.
 * The endpoint URI, result type and a route flag come from the service's Route configuration table
 * and definition.
 */
package com.brilabex.handlers;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.IPrimitiveTypeUtils;
import com.brilabex.connectors.GenericConnector;
import com.brilabex.entities.interfaces.IServiceProvider;
import com.brilabex.entities.utils.EntityUtilities;
import com.brilabex.exceptions.CouldNotConnectException;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.collections.FieldDefinitionCollection;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.subsystems.integration.IntegrationSubsystem;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public final class RouteServiceHandler extends ServiceHandlerBase {

	public static final String HANDLER_NAME = "Route";
	public static final String ROUTE_CONFIGURATION_TABLE = "Route";
	public static final String ID_FIELD = "ID";
	public static final String ENDPOINT_URI_FIELD = "EndpointURI";
	public static final String DSL_FIELD = "DSL";
	public static final String VERSION_FIELD = "Version";
	public static final String ENDPOINTID_FIELD = "EndpointId";
	public static final String MAPPINGID_FIELD = "MappingId";
	public static final String ENDPOINT_DEFINITION = "EndpointDefinition";

	@Override
	public InfoTable processService(final IServiceProvider provider, ValueCollection params) throws Exception {
		IntegrationSubsystem  integrationProcessor = (IntegrationSubsystem) EntityUtilities.findEntityDirect("IntegrationSubsystem",
																												RelationshipTypes.BrilabexRelationshipTypes.Subsystem);
		// Validation runs before anything is sent to the connector, so an empty required field
		// aborts the call with a RuntimeException.
		final InfoTablePrimitive parameters = getValidatedInputParams(params, this.getServiceDefinition().getParameters());
		
		// From here params holds the outgoing Invoke arguments; the caller's values travel only
		// inside paramsTable.
		params = new ValueCollection();
		
		if(provider instanceof GenericConnector) {
			GenericConnector connector = (GenericConnector) provider;
			InfoTable connectionParams = connector.processServiceRequest("GetConnectionParameters", new ValueCollection());
			
			// Only the first row of the connector's connection parameters is used; a result with
			// no rows starts from an empty collection.
			ValueCollection vc = connectionParams.getFirstRow();
			vc = vc == null ? new ValueCollection() : vc;
			
			IPrimitiveType<?, ?> endpointDef = this.getServiceImplementation().getConfigurationData().getPrimitive(ROUTE_CONFIGURATION_TABLE, ENDPOINT_DEFINITION);
			if(endpointDef != null && endpointDef.getValue() != null) {
				vc.put("endpointDefinition", endpointDef);
			}
			
			vc.put("serviceName", new StringPrimitive(this.getServiceDefinition().getName()));
			vc.put("connectorName", new StringPrimitive(connector.getName()));
			vc.put("connectorType", new StringPrimitive(connector.getThingTemplate().getName()));

			IPrimitiveType<?, ?> mappingId = this.getServiceImplementation().getConfigurationData().getPrimitive(ROUTE_CONFIGURATION_TABLE, MAPPINGID_FIELD);
			// A mapping id whose text is "null" in any letter case is treated as absent and not
			// sent.
			if(mappingId != null && mappingId.getValue() != null && !"null".equalsIgnoreCase(mappingId.getStringValue())) {
				vc.put(MAPPINGID_FIELD, mappingId);
			}

			InfoTable headerParams = connector.processServiceRequest("GetHeaderParameters", new ValueCollection());
			params.put("headerParams", new InfoTablePrimitive(headerParams));
			params.put("connectionParams", new InfoTablePrimitive(vc.toInfoTable()));
		}

		params.put("paramsTable", parameters);
		// The result type is sent as the name of the definition's base type.
		params.put("resultType", new StringPrimitive(this.getServiceDefinition().getResultType().getBaseType().name()));
		params.put("endpointUri", this.getServiceImplementation().getConfigurationData().getPrimitive(ROUTE_CONFIGURATION_TABLE, ENDPOINT_URI_FIELD));
		params.put("routeServiceCall", new BooleanPrimitive(true));

		try {
			return integrationProcessor.processServiceRequest("Invoke", params);
		} catch(CouldNotConnectException e) {
			// A lost integration connection becomes an InvalidRequestException carrying the
			// service-unavailable status instead of CouldNotConnectException.
			throw new InvalidRequestException("BrilaBex Integration Services is not connected to BrilaBex, cannot execute route", RESTAPIConstants.StatusCode.STATUS_SERVICE_UNAVAILABLE);
		}
	}

	/**
	 * Example: with params a="x" and b="", an optional b yields a table holding only a, while a
	 * required b throws "Required field b is empty".
	 */
	private InfoTablePrimitive getValidatedInputParams(ValueCollection params, FieldDefinitionCollection fieldDefinitionCollection) {
		Predicate<? super Map.Entry<String, IPrimitiveType>> filterParams = new Predicate<Map.Entry<String, IPrimitiveType>>() {

			@Override
			public boolean test(Map.Entry<String, IPrimitiveType> entry) {
				FieldDefinition field = fieldDefinitionCollection.getFieldDefinition(entry.getKey());
				boolean nullOrEmptyValue = IPrimitiveTypeUtils.isNullOrEmpty(entry.getValue());
				if(nullOrEmptyValue) {
					if(field.isRequired()){
						throw new RuntimeException("Required field " + field.getName() + " is empty");
					}else {
						return false;
					}
				}else {
					return true;
				}
			}
		};

		// The predicate can throw from inside the stream, which ends the whole collection step.
		Map<String, IPrimitiveType> filteredMap = params.entrySet().stream().filter(filterParams).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
		ValueCollection filteredParams = new ValueCollection();
		filteredParams.putAll(filteredMap);
		return new InfoTablePrimitive(filteredParams.toInfoTable());
	}

}
