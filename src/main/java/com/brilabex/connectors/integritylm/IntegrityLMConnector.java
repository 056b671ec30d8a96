/*
 * Exposes an Integrity Lifecycle Management server as a connector whose services build a nested
 * parameter set and pass it to the integration subsystem's Invoke service, which sends it to the
 * direct:invoke/integrity route. generateInvokerParams is the common path for Connect,
 * DisconnectAll and ValidateConnection: it pairs operation-specific exchange properties with a
 * fresh connection row from GetConnectionParameters. Every call therefore re-reads host, port,
 * credentials, timeout, SSL flag, current user and super users from the configuration tables
 * declared on the class. Endpoint listing and lookup go to the helper built in the constructor,
 * and dispose disconnects all sessions before base cleanup.
 */
package com.brilabex.connectors.integritylm;

import static com.brilabex.connectors.integritylm.IntegrityLMConstants.Fields.RESULT;

import com.brilabex.connectors.GenericConnector;
import com.brilabex.connectors.integritylm.IntegrityLMConstants.Params;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.annotations.BrilabexBaseTemplateDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinitions;
import com.brilabex.metadata.annotations.BrilabexDataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexFieldDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.resources.sessioninfo.SessionInfo;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;

import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Declares the two tables GetConnectionParameters reads: a multi-row super-user list, and a
 * single-row settings table whose port defaults to 7001 (minimum 1) and whose session release
 * timeout defaults to 5 minutes (minimum 5). Field names come from the constants below, so the
 * annotation and the setting reads stay in step.
 */
@BrilabexConfigurationTableDefinitions(tables = {
		@BrilabexConfigurationTableDefinition(name = "IntegrityLifecycleManagementSuperUsers", description = "Integrity Lifecycle Management Super Users", 
				isMultiRow = true, ordinal = 1, dataShape = @BrilabexDataShapeDefinition(fields = {
						@BrilabexFieldDefinition(name = IntegrityLMConnector.SUPER_USER, description = "The list of superusers that are allowed to specify the effective user when running a service", 
								baseType = "USERNAME", aspects = {"isPersistent:true", "isReadOnly:false", "friendlyName:Super User"}, ordinal = 1) })),
		@BrilabexConfigurationTableDefinition(name = "IntegrityLifecycleManagementConnectorSettings", description = "Integrity Lifecycle Management Connector Settings", 
				isMultiRow = false, ordinal = 2, dataShape = @BrilabexDataShapeDefinition(fields = {
						@BrilabexFieldDefinition(name = IntegrityLMConnector.USERNAME, description = "The Integrity username", 
								baseType = "STRING", aspects = {"isPersistent:true", "isReadOnly:false", "friendlyName:AuthUsername"}, ordinal = 1),						
						@BrilabexFieldDefinition(name = IntegrityLMConnector.PASSWORD, description = "The password", 
								baseType = "PASSWORD", aspects = {"isPersistent:true", "isReadOnly:false", "friendlyName:Password"}, ordinal = 2),	
						@BrilabexFieldDefinition(name = IntegrityLMConnector.USE_SSL, description = "Controls whether to use an SSL connection", 
								baseType = "BOOLEAN", aspects = {"isPersistent:true", "isReadOnly:false", "defaultValue:false", "friendlyName:Use SSL"}, ordinal = 3),	
						@BrilabexFieldDefinition(name = IntegrityLMConnector.HOSTNAME, description = "The Integrity hostname", 
								baseType = "STRING", aspects = {"isPersistent:true", "isReadOnly:false", "friendlyName:Host Name"}, ordinal = 4),	
						@BrilabexFieldDefinition(name = IntegrityLMConnector.PORT, description = "The Integrity port", 
								baseType = "INTEGER", aspects = {"isPersistent:true", "isReadOnly:false", "minValue:1", "defaultValue:7001", "friendlyName:Port"}, ordinal = 5),	
						@BrilabexFieldDefinition(name = IntegrityLMConnector.SESSION_RELEASE_TIMEOUT, description = "The session release timeout in minutes. Every user has their own session. If a user hasn't performed any action for this many minutes, the session will be automaticallly released shortly afterwards. New sessions are automatically created as needed", 
								baseType = "INTEGER", aspects = {"isPersistent:true", "isReadOnly:false", "minValue:5", "defaultValue:5", "friendlyName:Session Release Timeout"}, ordinal = 6)						
				}))})
@BrilabexBaseTemplateDefinition(name="GenericConnector")

public class IntegrityLMConnector extends GenericConnector {

	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = LogUtilities.getInstance().getApplicationLogger(IntegrityLMConnector.class);
	// Both table names must equal the names in the annotation above, because configuration
	// settings are looked up by them.
	public static final String SUPER_USERS_CONFIGURATION_TABLE_NAME = "IntegrityLifecycleManagementSuperUsers";
	public static final String INTEGRITY_CONFIGURATION_TABLE_NAME = "IntegrityLifecycleManagementConnectorSettings";
	public static final String SUPER_USER = "superUser";
	public static final String SUPER_USERS = "superUsers";
	// Keys placed on the connection row or exchange properties, not configuration fields.
	protected static final String CURRENT_USER = "currentUser";
	public static final String USERNAME = "username";
	public static final String PASSWORD = "password";
	public static final String USE_SSL = "useSSL";
	public static final String HOSTNAME = "hostname";
	public static final String PORT = "port";
	protected static final String EFFECTIVE_USER = "effectiveUser";
	public static final String SESSION_RELEASE_TIMEOUT = "sessionReleaseTimeout";

	// Prefix of the inner endpoint URI; joined with an operation it gives values such as
	// integrity:executeCommand.
	private static final String INTEGRITY_COMPONENT = "integrity:";
	private static final String COMMAND = "command";

	// Integrity Operations
	private static final String COMMAND_CONNECT = "connect";
	// Operation names appended to INTEGRITY_COMPONENT in generateInvokerParams.
	private static final String OPERATION_EXECUTE_COMMAND = "executeCommand";
	private static final String OPERATION_DISCONNECT_ALL = "disconnectAll";
	private static final String OPERATION_VALIDATE_CONNECTION = "validateConnection";

	private static final String RESPONSE_TYPE = "responseType";
	// Sent as responseType by Connect and also matched in convertToBaseType, where it maps to
	// INTEGER.
	private static final String RESPONSE_TYPE_EXIT_CODE = "exitCode";

	//This is the name of the invoker and the route it can be accessed on
	private static final String INTEGRITY_INVOKER_ID = "invoke/integrity";
	// Evaluates to direct:invoke/integrity; getRouteId returns the same id without the prefix, so
	// the route id and the outer endpointUri share one constant.
	private static final String INTEGRITY_INVOKER_ENDPOINT_URI = "direct:" + INTEGRITY_INVOKER_ID;

	// Created once per connector; if the spec failed to load, the helper still exists but its
	// endpoint list comes back null.
	private final IntegrityEndpointDefinitionHelper helper;

	public IntegrityLMConnector() {
		super();
		helper = new IntegrityEndpointDefinitionHelper();
	}
	
	@Override
	public void dispose() throws Exception {
		// A disconnect Exception is logged only at debug level so it does not stop disposal, and
		// finally runs the base dispose in every case.
		try {
			// Disconnect all
			DisconnectAll();
			
		} catch (Exception e) {
			LOGGER.debug("Error disconnecting while disposing " + this.getName(), e);
		}
		finally {	
			super.dispose();
		}
	}

	@Override
	public JSONObject GetEndpointList() throws Exception {
		return helper.getEndpointList();
	}

	@Override
	public JSONObject GetEndpointDefinition(@BrilabexServiceParameter(name = "endpointId", baseType = "STRING") String endpointId) throws Exception {
		return helper.getEndpointDefinition(endpointId);
	}

	@Override
	public String getRouteId() throws Exception {
		return INTEGRITY_INVOKER_ID;
	}

	@Override
	public InfoTable GetConnectionParameters() throws Exception {
		InfoTable connectionParameters = super.GetConnectionParameters();

		// Starts from the first row the base class supplies, or an empty row when it has none;
		// only this one row is returned.
		ValueCollection vc = connectionParameters.getRowCount().intValue() > 0 ? connectionParameters.getFirstRow() : new ValueCollection();
		// Runs before any Integrity settings are read, so an unsupported authentication type
		// throws first.
		setAuthorization(vc);

		String hostname = getStringConfigurationSetting(INTEGRITY_CONFIGURATION_TABLE_NAME, HOSTNAME);
		Integer port = getIntegerConfigurationSetting(INTEGRITY_CONFIGURATION_TABLE_NAME, PORT);
		Integer sessionReleaseTimeOut = getIntegerConfigurationSetting(INTEGRITY_CONFIGURATION_TABLE_NAME, SESSION_RELEASE_TIMEOUT);
		Boolean useSSL = getBooleanConfigurationSetting(INTEGRITY_CONFIGURATION_TABLE_NAME, USE_SSL);
		// Sent with the super-user table, which per its field description lists the users allowed
		// to name an effective user.
		String currentUser = new SessionInfo().GetCurrentUser();
		InfoTable superUsers = GetConfigurationTable(SUPER_USERS_CONFIGURATION_TABLE_NAME);

		vc.SetStringValue(HOSTNAME, hostname);
		vc.SetIntegerValue(PORT, port);
		vc.SetIntegerValue(SESSION_RELEASE_TIMEOUT, sessionReleaseTimeOut);
		vc.SetBooleanValue(USE_SSL, useSSL);
		vc.SetStringValue(CURRENT_USER, currentUser);
		vc.SetInfoTableValue(SUPER_USERS, superUsers);

		// A one-row table combining base parameters, credentials and the Integrity settings.
		return vc.toInfoTable();
	}

	private void setAuthorization(ValueCollection connectionParamsRow) throws Exception {
		// The authentication type comes from the base connector's settings table, not the
		// Integrity table.
		String authType = getStringConfigurationSetting("GenericConnectorConnectionSettings", "AuthenticationType");
		// Only "Fixed" is accepted, copying username and password from the Integrity settings; any
		// other value is logged and thrown, and a null value makes the string switch throw
		// NullPointerException.
		switch (authType) {
		case "Fixed":
			connectionParamsRow.SetStringValue(USERNAME, getStringConfigurationSetting(INTEGRITY_CONFIGURATION_TABLE_NAME, "username"));
			connectionParamsRow.SetStringValue(PASSWORD, getStringConfigurationSetting(INTEGRITY_CONFIGURATION_TABLE_NAME, "password"));
			break;
		default:
			LOGGER.error("Authentication type: [{}] is not supported by Integrity.", authType);
			throw new Exception("Authentication type: [" + authType + "] is not supported by Integrity.");
		}
	}

	@Override
	protected BaseTypes convertToBaseType(String mimeType) {
		// application/json maps to JSON, the exitCode marker to INTEGER, and any other value, such
		// as text/plain, to NOTHING; a null argument makes the switch throw NullPointerException.
		switch (mimeType) {
		case "application/json":
			return BaseTypes.JSON;
		case RESPONSE_TYPE_EXIT_CODE:
			return BaseTypes.INTEGER;
		default:
			return BaseTypes.NOTHING;
		}
	}

	@Override
	public InfoTable ValidateConnection() {
		InfoTable resultInfoTable = null;
		try {
			// Uses the configured username as effective user, passes no command or response type,
			// and asks for an INFOTABLE result.
			ValueCollection invokeParams = generateInvokerParams(OPERATION_VALIDATE_CONNECTION, 
					getStringConfigurationSetting(INTEGRITY_CONFIGURATION_TABLE_NAME, "username"), null, null, BaseTypes.INFOTABLE);
			resultInfoTable = this.getIntegrationSubsystem().processServiceRequestDirect("Invoke", invokeParams);

			// Add ConnectorTemplate name as a column
			resultInfoTable.addField(new FieldDefinition("ConnectorTemplate", BaseTypes.STRING));
			// The column is added to the table's fields before its value is set on the first row
			// of the Invoke result.
			resultInfoTable.getFirstRow().SetStringValue("ConnectorTemplate", getThingTemplateName());
		} catch (Exception e) {
			LOGGER.debug("Failed to validate connection: " + e);
			// Any failure, including one from GetConnectionParameters inside
			// generateInvokerParams, becomes a failure table instead of an exception, with details
			// only in the debug log.
			resultInfoTable = getInfoTableForValidateConnectionFailure("Check logs for more details");
		}
		return resultInfoTable;
	}

	@BrilabexServiceDefinition(name = "Connect", description = "Connect. This can be used to test that the connection can be established.")
	@BrilabexServiceResult(name = RESULT, description = "Exit code is returned", baseType = "INTEGER")
	public Integer Connect(
			@BrilabexServiceParameter(name = Params.EffectiveUser.NAME, description = Params.EffectiveUser.DESCRIPTION, baseType = Params.EffectiveUser.BASETYPE) String effectiveUser)
					throws Exception {
		// Runs executeCommand with the connect command and the exitCode response type; the value
		// comes back in the RESULT column.
		ValueCollection invokeParams = generateInvokerParams(
				OPERATION_EXECUTE_COMMAND, effectiveUser, COMMAND_CONNECT, RESPONSE_TYPE_EXIT_CODE, BaseTypes.INTEGER);
		InfoTable connectResponse = this.getIntegrationSubsystem().processServiceRequestDirect("Invoke", invokeParams);
		// The cast relies on the INTEGER result type requested above.
		return (Integer) connectResponse.getFirstRow().getValue(RESULT);
	}
	
	@BrilabexServiceDefinition(name = "DisconnectAll", description = "Disconnects all connections.")
	@BrilabexServiceResult(name = RESULT, description = "String message is returned", baseType = "STRING")
	public String DisconnectAll() throws Exception {
		// Passes no effective user or command, since the operation covers all connections, and
		// expects a STRING message back.
		ValueCollection invokeParams = generateInvokerParams(OPERATION_DISCONNECT_ALL, null, null, null, BaseTypes.STRING);
		InfoTable connectResponse = this.getIntegrationSubsystem().processServiceRequestDirect("Invoke", invokeParams);
		return connectResponse.getFirstRow().getStringValue(RESULT);
	}

	private ValueCollection generateInvokerParams(String integrityOperation, String effectiveUser, String command, String responseType, BaseTypes resultType) throws Exception {
		ValueCollection exchangeProps = new ValueCollection();
		exchangeProps.SetStringValue("connectorName", getName());
		// Inner properties name the Integrity operation for the route to run, for example
		// integrity:disconnectAll for DisconnectAll.
		exchangeProps.SetStringValue("endpointUri", INTEGRITY_COMPONENT + integrityOperation);
		exchangeProps.SetStringValue(EFFECTIVE_USER, effectiveUser);
		exchangeProps.SetStringValue(COMMAND, command);
		exchangeProps.SetStringValue(RESPONSE_TYPE, responseType);

		//Generate the invoke params
		ValueCollection invokeParams = new ValueCollection();
		// The outer set targets the direct route, and the inner properties travel as a one-row
		// paramsTable beside the result type name and the connection row.
		invokeParams.SetStringValue("endpointUri", INTEGRITY_INVOKER_ENDPOINT_URI);
		invokeParams.SetInfoTableValue("paramsTable", exchangeProps.toInfoTable());
		invokeParams.SetStringValue("resultType", resultType.toString());
		// Calling this on every invocation picks up current configuration, and can throw on the
		// authentication check.
		invokeParams.SetInfoTableValue("connectionParams", GetConnectionParameters());

		return invokeParams;
	}
}
