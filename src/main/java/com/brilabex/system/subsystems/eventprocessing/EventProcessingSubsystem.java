/*
 * Runs event processing for the platform by owning one static EventRouter whose worker pool
 * executes subscriber handlers. On initialization it has the router load its pool sizes from the
 * EventQueueProcessorSettings table, starts the pool, registers gauges over the pool's counters,
 * and gives the settings service its output shape; starting the subsystem then brings up the
 * real-time stream processing handler. Stopping undoes both: the handler is uninitialized and the
 * router discards queued events and shuts its pool down. The subsystem reports itself running only
 * when the base subsystem and the router both are.
 */
package com.brilabex.system.subsystems.eventprocessing;

import com.brilabex.entities.utils.UserUtilities;
import com.brilabex.handlers.RealTimeStreamProcessingMessageHandler;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinitions;
import com.brilabex.metadata.annotations.BrilabexDataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexFieldDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.metrics.MetricInfo;
import com.brilabex.metrics.MetricsStateManager;
import com.brilabex.system.ContextType;
import com.brilabex.system.subsystems.Subsystem;
import com.brilabex.system.subsystems.SubsystemSingleton;
import com.brilabex.system.subsystems.UnStoppableSubsystem;
import com.brilabex.system.subsystems.licensing.LicensingException;
import com.brilabex.types.InfoTable;

import org.slf4j.Logger;

/**
 * Single-row table whose field names are the keys EventRouter reads in initialize; the defaults
 * 16, 500 and 200000 match the router's own defaults, which it keeps if the read fails.
 */
@BrilabexConfigurationTableDefinitions(tables = { 
		@BrilabexConfigurationTableDefinition(name = "EventQueueProcessorSettings", description = "Event Queue Processing Settings", isMultiRow = false, dataShape = @BrilabexDataShapeDefinition(fields = {
				@BrilabexFieldDefinition(name = "minimumThreadPoolSize", description = "Minimum number of threads allocated to the event processing thread pool", baseType = "NUMBER", aspects = {"defaultValue:16", "friendlyName:Min threads allocated to event processing pool"}, ordinal = 0),
				@BrilabexFieldDefinition(name = "maximumThreadPoolSize", description = "Maximum number of threads allocated to the event processing thread pool", baseType = "NUMBER", aspects = {"defaultValue:500", "friendlyName:Max threads allocated to event processing pool"}, ordinal = 1),
				@BrilabexFieldDefinition(name = "maximumQueueSize", description = "Maximum number of event entries to queue before adding an additional worker thread to the pool", baseType = "NUMBER", aspects = {"defaultValue:200000", "friendlyName:Max Queue Entries Before Adding New Working Thread"}, ordinal = 2) }))			 
	})
public class EventProcessingSubsystem extends Subsystem implements UnStoppableSubsystem { 

	private static Logger logger = LogUtilities.getInstance().getApplicationLogger(EventProcessingSubsystem.class);

	
	static final String EVENT_QUEUE_SETTINGS = "EventQueueProcessorSettings";

	private static final SubsystemSingleton<EventProcessingSubsystem> singleton = new SubsystemSingleton<EventProcessingSubsystem>(EventProcessingSubsystem.class);

	// Static, so every instance of this class and every caller of getEventRouter share one router
	// and one worker pool.
	private static final EventRouter eventRouter = new EventRouter();
	// Remains null until startSubsystem constructs the handler, which is why stopSubsystem checks
	// for null before uninitializing it.
	private RealTimeStreamProcessingMessageHandler realTimeStreamProcessingMessageHandler;
	
	

	public RealTimeStreamProcessingMessageHandler getRealTimeStreamProcessingMessageHandler()
	{
		return realTimeStreamProcessingMessageHandler;
	}

	/**
	 * Get the instance of this subsystem.
	 *
	 * @return Instance of the subsystem related to this class.
	 */
	public static EventProcessingSubsystem getSubsystemInstance()
	{
		return singleton.getInstance();		
	}
	
	private void registerMetrics() {
		// Each gauge looks up the subsystem, router and pool again on every read instead of
		// capturing the pool, so a pool rebuilt by a later start is the one reported.
		MetricsStateManager.registerGauge(MetricInfo.EVENT_CORE_POOL_SIZE, () -> getSubsystemInstance().getEventRouter().getWorkerPool().getCorePoolSize());
		MetricsStateManager.registerGauge(MetricInfo.EVENT_MAX_POOL_SIZE, () -> getSubsystemInstance().getEventRouter().getWorkerPool().getMaximumPoolSize());
		MetricsStateManager.registerGauge(MetricInfo.EVENT_CURRENT_POOL_SIZE, () -> getSubsystemInstance().getEventRouter().getWorkerPool().getPoolSize());
		MetricsStateManager.registerGauge(MetricInfo.EVENT_ACTIVE_THREADS, () -> getSubsystemInstance().getEventRouter().getWorkerPool().getActiveCount());
		MetricsStateManager.registerGauge(MetricInfo.EVENT_QUEUE_SIZE, () -> getSubsystemInstance().getEventRouter().getWorkerPool().getQueue().size());
		MetricsStateManager.registerGauge(MetricInfo.EVENT_LARGEST_POOL_SIZE, () -> getSubsystemInstance().getEventRouter().getWorkerPool().getLargestPoolSize());
		MetricsStateManager.registerGauge(MetricInfo.EVENT_TASK_COUNT, () -> getSubsystemInstance().getEventRouter().getWorkerPool().getTaskCount());
		MetricsStateManager.registerGauge(MetricInfo.EVENT_COMPLETED_TASK_COUNT, () -> getSubsystemInstance().getEventRouter().getWorkerPool().getCompletedTaskCount());
		
	}
	
	@Override
	public void initializeSubsystem() throws Exception {
		logger.info("Initializing Event Router...");
		// Must come before start, because start builds the pool from the minimum, maximum and
		// queue sizes that initialize loads.
		this.getEventRouter().initialize();

		logger.info("Starting Event Router...");
		// A start failure is logged and not rethrown, so metrics and the service shape are still
		// set up; the router's running flag is set only after the pool is built, so IsLocalRunning
		// then reports false.
		try{
			this.getEventRouter().start();
		}
		catch(Exception ex){
			logger.error("Error Attempting To Start Event Router", ex);
		}
		
		registerMetrics();
		
		// Copies the configuration table's data shape onto the service's declared output, so
		// GetEventQueueProcessorSettings advertises the same three fields it returns.
		this.getInstanceServiceDefinition("GetEventQueueProcessorSettings").setOutputDataShape(getSubsystemInstance().GetConfigurationTable(EVENT_QUEUE_SETTINGS).getDataShape());
	}

	@Override
	protected void startSubsystem(ContextType contextType) throws Exception {
		initializeRealTimeStreamProcessing();
	}

	private void initializeRealTimeStreamProcessing()
	{
		try{
			// A LicensingException is swallowed without logging while any other exception is
			// logged; in both cases subsystem start carries on.
			realTimeStreamProcessingMessageHandler = new RealTimeStreamProcessingMessageHandler();
			realTimeStreamProcessingMessageHandler.initialize();
		}
		catch(LicensingException e){
			// sink it
		}
		catch(Exception ex){
			logger.error("Initialization failed for real time stream processor.",ex);
		}
	}
	@Override
	public void stopSubsystem(ContextType contextType) {
		if (realTimeStreamProcessingMessageHandler != null){
			realTimeStreamProcessingMessageHandler.unititialize();
		}
		// The router clears its pending queue before shutting the pool down, so events not yet
		// started are dropped and getWorkerPool afterwards returns null.
		getEventRouter().shutdown();
	}
	
	public EventRouter getEventRouter() { return EventProcessingSubsystem.eventRouter; }
	
	@Override
	public Boolean IsLocalRunning() throws Exception{
		
		// True only when the base subsystem is running and the router's start completed; shutdown
		// sets the router flag back to false.
		return super.IsLocalRunning() && getEventRouter().isRunning();
	}
	
	@BrilabexServiceDefinition(name = "GetEventQueueProcessorSettings", description = "Return the configuration table for the Event Queue Processor settings", category = "EventQueueing")
	@BrilabexServiceResult(name = "result", description = "Result Indicator", baseType = "INFOTABLE")
	public InfoTable GetEventQueueProcessorSettings() throws Exception {
		// The admin membership check runs before the configuration table is read.
		UserUtilities.validateAdminMembership();
		return this.getConfigurationData().getConfigurationTable(EVENT_QUEUE_SETTINGS);
	}
	
	@Override
	protected void resetSubsystemPerformanceMetrics() {
		// Delegates to the router, which resets the metrics kept by its current worker pool.
		getEventRouter().resetsubsystemPerformanceMetrics();
	}
}
