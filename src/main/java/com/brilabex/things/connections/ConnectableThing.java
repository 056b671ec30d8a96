/*
 * Base class for things that hold a connection. During initialization it reads the retry and
 * monitoring settings from the ConnectionMonitoring configuration table, then hands off to
 * subclass hooks. When monitoring is enabled, a daemon timer polls isConnected at the configured
 * rate and moves the shared connection status between CONNECTED and NOT_CONNECTED. Otherwise the
 * status is set once at start. Requests for remote services are gated on isConnected, using a
 * sleep, reConnect and recheck loop driven by numberOfRetries and retryDelay. Stopping cancels the
 * timer and resets the status to NOT_CONNECTED, even if the subclass stop hook throws.
 */
package com.brilabex.things.connections;

import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinitions;
import com.brilabex.metadata.annotations.BrilabexDataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexFieldDefinition;
import com.brilabex.metadata.annotations.BrilabexPropertyDefinition;
import com.brilabex.metadata.annotations.BrilabexPropertyDefinitions;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.system.ContextType;
import com.brilabex.things.Thing;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.constants.QualityStatus;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.structs.VTQ;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;
import org.slf4j.Logger;

/**
 * The table is single-row, so each setting has exactly one value. Its field defaults of 30000, 1
 * and 2000 match the field initializers below, so a missing value behaves the same as an unchanged
 * default.
 */
@BrilabexConfigurationTableDefinitions (tables = { 
		@BrilabexConfigurationTableDefinition(
				name="ConnectionMonitoring", 
				description = "Connection Monitoring Settings", 
				isMultiRow = false, 
				ordinal = 0, 
				dataShape = @BrilabexDataShapeDefinition(
						fields = {
								@BrilabexFieldDefinition(name = "enableMonitor", description = "Enable connection monitoring", baseType = "BOOLEAN", aspects = {
										"defaultValue:false", "friendlyName:Enable Monitoring" }, ordinal = 0),
								@BrilabexFieldDefinition(name = "connectionMonitorRate", description = "Monitor rate in milliseconds", baseType = "NUMBER", aspects = {
										"defaultValue:30000", "friendlyName:Monitor Rate (milliseconds)" }, ordinal = 1),
								@BrilabexFieldDefinition(name = "numberOfRetries", description = "Number of retries", baseType = "NUMBER", aspects = {
										"defaultValue:1", "friendlyName:Number of Retries" }, ordinal = 2), 
								@BrilabexFieldDefinition(name = "retryDelay", description = "Retry delay in milliseconds", baseType = "NUMBER", aspects = {
										"defaultValue:2000", "friendlyName:Retry Delay (milliseconds)" }, ordinal = 3) 
										})) })
@BrilabexPropertyDefinitions(properties = {
		@BrilabexPropertyDefinition(name = "isConnected", description = "Flag indicating if connected or not", baseType = "BOOLEAN", aspects = {
				"isPersistent:false", "isReadOnly:false", "defaultValue:false", "isLocalProperty:true" }),
		@BrilabexPropertyDefinition(name = "lastConnection", description = "Last connection time", baseType = "DATETIME", aspects = {
				"isPersistent:false", "isReadOnly:false", "isLocalProperty:true" }),
		@BrilabexPropertyDefinition(name = "lastConnectionError", description = "Last connection error", baseType = "STRING", aspects = {
				"isPersistent:false", "isReadOnly:false", "isLocalProperty:true" }) } )
public abstract class ConnectableThing extends Thing {
	// These keys must match the table and field names declared in the annotation, because
	// initializeThing looks up configuration values by these strings.
	static class Constants {
		public static final String ConnectionMonitoring = "ConnectionMonitoring";
		public static final String EnableMonitor = "enableMonitor";
		public static final String ConnectionMonitorRate = "connectionMonitorRate";
		public static final String NumberOfRetries = "numberOfRetries";
		public static final String RetryDelay = "retryDelay";
	}

	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(ConnectableThing.class);
	private static final long DEFAULT_MONITOR_RATE = 30000L;


	// This is the timer period in milliseconds. It is only replaced from configuration when
	// monitoring is enabled.
	private long _monitorRate = DEFAULT_MONITOR_RATE;
	private boolean _enableMonitor = false;
	// The timer thread and the lifecycle methods both write this field. setConnectionStatus
	// mirrors it into the isConnected property.
	private ConnectionStatus _connectionStatus = ConnectionStatus.NOT_CONNECTED; 
	// This stays null until processStartNotification runs with monitoring enabled, and stopThing
	// sets it back to null.
	private Timer _connectionMonitor = null;
	// A value of zero or less skips the retry loop entirely, so an unconnected remote request
	// fails at once.
	private long _numberOfRetries = 1; // 1 attempt as default
	private long _retryDelay = 2000; // 2 seconds between retries as default
	
	// These lifecycle hooks do nothing by default. The final initializeThing and startThing call
	// the first two, and stopThing calls the third.
	protected void initializeConnectableThing() throws Exception {}
	protected void startConnectableThing() throws Exception {}
	protected void stopConnectableThing() throws Exception {}
	
	// Only the monitor task calls this, and only when it sees a change to connected.
	protected void onConnection() throws Exception {}

	// NUMBER fields arrive as Double and are truncated by longValue. For example, a retryDelay of
	// 2500.9 becomes 2500.
	@Override
	@SuppressWarnings("boxing")
	protected final void initializeThing (ContextType callingContext) throws Exception {
		// populate number of retries, if any
		Double retryCount = (Double) this.getConfigurationData().getValue(ConnectableThing.Constants.ConnectionMonitoring, ConnectableThing.Constants.NumberOfRetries);
		if (retryCount != null)
		{
			this._numberOfRetries = retryCount.longValue();
		}
		
		// populate retry delay, if any
		Double retryDelay = (Double) this.getConfigurationData().getValue(ConnectableThing.Constants.ConnectionMonitoring, ConnectableThing.Constants.RetryDelay);
		if (retryDelay != null)
		{
			this._retryDelay = retryDelay.longValue();
		}
		
		Boolean enableMonitor = (Boolean) this.getConfigurationData().getValue(ConnectableThing.Constants.ConnectionMonitoring, ConnectableThing.Constants.EnableMonitor);
		// check for enable monitoring flag and override monitor rate if necessary
		if (enableMonitor != null)
		{
			// The monitor rate is read only when monitoring is true. A rate configured while
			// monitoring is off leaves the default in place.
			if (enableMonitor)
			{
				this._enableMonitor = enableMonitor;
				// get monitor rate from configuration table and convert to long
				Double monitorRate = (Double) this.getConfigurationData().getValue(ConnectableThing.Constants.ConnectionMonitoring, ConnectableThing.Constants.ConnectionMonitorRate);
				if (monitorRate != null) 
				{
					this._monitorRate = monitorRate.longValue();
				}
			}
		}
		else
			enableMonitor = false;
		
		Object[] logParams = new Object[] {enableMonitor, this._numberOfRetries, this._retryDelay};
		String msg = "configuration [monitor enabled = {}, retry count = {}, retry delay = {}]";
		LogUtilities.logInstanceDebug(this.getName(), _logger, msg, logParams );
		
		// The subclass hook runs last, so it can rely on the retry and monitor fields already
		// being set.
		this.initializeConnectableThing();
	}
	

	// A failed subclass start forces the status and properties to not connected before the
	// exception is rethrown.
	@Override
	protected final void startThing(ContextType callingContext) throws Exception {
		try {
			this.startConnectableThing();
		}
		catch (Exception x) {
			this.setConnectionStatus(ConnectionStatus.NOT_CONNECTED);
			throw x;
		}
	}

	@Override
	protected void processStartNotification(ContextType callingContext) {
		try {
			// build connection monitor, initial delay taken from the second of the current minute
			if (this._enableMonitor) {
				DateTime dt = new DateTime();
				this._connectionMonitor = new Timer(true);
				this._connectionMonitor.scheduleAtFixedRate(new ConnectionMonitorTask(), dt.getSecondOfMinute(), this._monitorRate);
			} else {
				// Without a monitor, the status is taken once from the live check and is not
				// updated again by this class.
				if (this.isConnected()) {
					this.setConnectionStatus(ConnectionStatus.CONNECTED);
				} else {
					this.setConnectionStatus(ConnectionStatus.NOT_CONNECTED);
				}
			}
		}
		catch (Exception eStart) {
			// Failures, including a non-positive rate rejected by scheduleAtFixedRate, are logged
			// and not rethrown, so startup continues without monitoring.
			_logger.error("Error Processing Start Notification in [" + this.getName() + "] : " + eStart.getMessage());
		}
	}

	@Override
	protected void stopThing(ContextType callingContext) throws Exception {
		try {
			// cancel connection monitor
			if ( (this._enableMonitor) && (this._connectionMonitor != null) ) {
				this._connectionMonitor.cancel();
				this._connectionMonitor = null;
			}
			this.stopConnectableThing();
		}
		
		finally {
			this.setConnectionStatus(ConnectionStatus.NOT_CONNECTED);
		}
	}

	// Subclasses supply the live connection test. The monitor, start notification and
	// remote-service gating all use it.
	public abstract boolean isConnected() throws Exception;

	public ConnectionStatus getConnectionStatus() {
		return this._connectionStatus;
	}

	// Only CONNECTED maps to true, and any other status writes false. Both properties get the same
	// timestamp and GOOD quality, and are written with withUpdate false. lastConnection is stamped
	// on every call, including disconnects, so it records the time of the last status change.
	public void setConnectionStatus(ConnectionStatus status) throws Exception {
		this._connectionStatus = status;

		boolean isConnected = false;

		if (status == ConnectionStatus.CONNECTED) {
			isConnected = true;
		}
		boolean withUpdate = false;
		BooleanPrimitive booleanPrimitive = new BooleanPrimitive(isConnected);
		DateTime t = new DateTime();
		QualityStatus q = QualityStatus.GOOD;
		VTQ newConnectedValue = new VTQ(booleanPrimitive, t, q);
		internalSetPropertyVTQ("isConnected", newConnectedValue, withUpdate);

		VTQ newLastConnectedValue = new VTQ(new DatetimePrimitive(t), t, q);
		internalSetPropertyVTQ("lastConnection", newLastConnectedValue, withUpdate);
	}

	// connect and disconnect do nothing here. Unless a subclass overrides them, reConnect has no
	// effect and retries only wait and recheck isConnected.
	public void connect() {
	}

	public void disconnect() {
	}

	public final void reConnect() {
		this.disconnect();
		this.connect();
	}

	// Local services skip the connection check. For a remote service that is not connected, with
	// retries=2 and delay=2000, the loop sleeps 2 s, reconnects and rechecks, up to twice,
	// blocking the caller for up to 4 s. If both attempts fail, currentRetry ends at 3, which the
	// exception message reports. Thread.sleep can throw InterruptedException, which propagates.
	@Override
	@BrilabexExtensionApiMethod(since={7,2,0}, canOverride=true, requiresSuper=true)
	public InfoTable processServiceRequest(String serviceName, ValueCollection params) throws Exception {
		boolean retrySucceeded = false;
		long currentRetry = 0;
		InfoTable result = null;
		// check to see whether the service being invoked is local or remote
		ServiceDefinition serviceDefinition = getEffectiveServiceDefinition(serviceName);

		// remote services: check connection (retrying if needed) before invoking
		// the superclass service
		if (this.isServiceRemote(serviceDefinition)) {
			if (this.isConnected()) {
				return super.processServiceRequest(serviceName, params);
			}
			
			LogUtilities.logInstanceWarn(this.getName(), _logger, "NOT CONNECTED, entering retry phase for [service = {}]", serviceName);
			for (currentRetry = 1; currentRetry <= this._numberOfRetries; currentRetry++) {
				// After a success, this check at the top of the next iteration ends the loop
				// before another sleep.
				if (retrySucceeded) 
					break;
				
				// retry the operation here
				Object[] logParams = new Object[] {currentRetry, this._retryDelay, serviceName};
				LogUtilities.logInstanceWarn(this.getName(), _logger, "retry [attempt = {}, delay = {}, service = {}]", logParams );
				
				Thread.sleep(this._retryDelay);
				
				this.reConnect();

				if (this.isConnected()) {
					result = super.processServiceRequest(serviceName, params);
					
					LogUtilities.logInstanceWarn(this.getName(), _logger, "CONNECTED, retry phase successful for [service = {}]", serviceName);
					
					retrySucceeded = true;
				}
			}

			if (!retrySucceeded) {
				String exceptionMsg = "Could not execute service [" + serviceName + "] after making (" + Long.toString(currentRetry) + ") attempts";
				throw new Exception(exceptionMsg);
			}
		} else {
			result = super.processServiceRequest(serviceName, params);
		}
		return result;
	}
	
	// This applies the same gating and retry rules as processServiceRequest, but routes each
	// attempt to super.processAPIServiceRequest.
	@Override
	@BrilabexExtensionApiMethod(since={7,2,0}, canOverride=true, requiresSuper=true)
	public InfoTable processAPIServiceRequest(String serviceName, ValueCollection params) throws Exception {
		boolean retrySucceeded = false;
		long currentRetry = 0;
		InfoTable result = null;
		// check to see whether the service being invoked is local or remote
		ServiceDefinition serviceDefinition = getEffectiveServiceDefinition(serviceName);

		// remote services: check connection (retrying if needed) before invoking
		// the superclass service
		if (this.isServiceRemote(serviceDefinition)) {
			if (this.isConnected()) {
				return super.processAPIServiceRequest(serviceName, params);
			}
			
			LogUtilities.logInstanceWarn(this.getName(), _logger, "NOT CONNECTED, entering retry phase for [service = {}]", serviceName);
			for (currentRetry = 1; currentRetry <= this._numberOfRetries; currentRetry++) {
				if (retrySucceeded) 
					break;
				
				// retry the operation here
				Object[] logParams = new Object[] {currentRetry, this._retryDelay, serviceName};
				LogUtilities.logInstanceWarn(this.getName(), _logger, "retry [attempt = {}, delay = {}, service = {}]", logParams );
				
				Thread.sleep(this._retryDelay);
				
				this.reConnect();

				if (this.isConnected()) {
					result = super.processAPIServiceRequest(serviceName, params);
					
					LogUtilities.logInstanceWarn(this.getName(), _logger, "CONNECTED, retry phase successful for [service = {}]", serviceName);
					
					retrySucceeded = true;
				}
			}

			if (!retrySucceeded) {
				String exceptionMsg = "Could not execute service [" + serviceName + "] after making (" + Long.toString(currentRetry) + ") attempts";
				throw new Exception(exceptionMsg);
			}
		} else {
			result = super.processAPIServiceRequest(serviceName, params);
		}
		return result;
	}

	// Each run executes on the timer thread and acts only when the live check disagrees with the
	// stored status.
	class ConnectionMonitorTask extends TimerTask {

		public ConnectionMonitorTask() {
		
		}

		@Override
		public void run() {
			try {
				// add a super user context
				SecurityContext systemContext = SecurityContext.createSuperUserContext();
				ThreadLocalContext.setSecurityContext(systemContext);
				
				// check connection status
				boolean isConnected = ConnectableThing.this.isConnected();

				ConnectionStatus currentStatus = ConnectableThing.this.getConnectionStatus();
				
				if (isConnected)
				{
					// onConnection runs before the status is changed. If it throws, the status
					// stays not connected and the next tick calls onConnection again.
					if (currentStatus != ConnectionStatus.CONNECTED) {
						ConnectableThing.this.onConnection();
					}
					
					if(currentStatus != ConnectionStatus.CONNECTED) {
						ConnectableThing.this.setConnectionStatus(ConnectionStatus.CONNECTED);
						currentStatus = ConnectableThing.this.getConnectionStatus();
						
						LogUtilities.logInstanceInfo(ConnectableThing.this.getName(), _logger, "connection status = {}", currentStatus);
					}
				}
				else
				{
					// Any status other than NOT_CONNECTED, when the check fails, is moved to
					// NOT_CONNECTED and logged at warning level.
					if(currentStatus != ConnectionStatus.NOT_CONNECTED ) {
						ConnectableThing.this.setConnectionStatus(ConnectionStatus.NOT_CONNECTED);
						currentStatus = ConnectableThing.this.getConnectionStatus();
						
						LogUtilities.logInstanceWarn(ConnectableThing.this.getName(), _logger, "connection status = {}", currentStatus);
					}
				}

			} catch (Exception e) {
				// Catching here keeps the exception inside run. An uncaught exception in a
				// TimerTask would terminate the Timer and end all later checks.
				LogUtilities.logInstanceExceptionDetails(ConnectableThing.this.getName(), ConnectableThing.class, e);
			} 
			
			finally {
				ThreadLocalContext.cleanupContext();
			}
		}
	}
}
