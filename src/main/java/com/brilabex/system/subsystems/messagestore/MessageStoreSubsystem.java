/*
 * Runs the subsystem that holds, inspects and delivers messages queued for remote things. Startup
 * reads six settings from a single-row configuration table, builds one shared bounded thread pool
 * and registers gauges that sample it. Administrative services look up a remote thing by name and
 * then list, count, delete or clear the property writes and service invocations in its message
 * store, or change the per-thing message limit and the initial delivery delay, saving both to
 * configuration. The queueConnectedThingUpdate methods drain a thing's store, in full or up to a
 * count, into one MessageStoreTask for the pool, and run it on the caller if the pool rejects it.
 * Stopping shuts the pool down, after which IsLocalRunning reports false.
 */
package com.brilabex.system.subsystems.messagestore;

import ch.qos.logback.classic.Level;

import com.brilabex.common.utils.MonitoredThreadPoolExecutor;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.RootEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinitions;
import com.brilabex.metadata.annotations.BrilabexDataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexFieldDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.metrics.MetricInfo;
import com.brilabex.metrics.MetricsStateManager;
import com.brilabex.system.ContextType;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.subsystems.Subsystem;
import com.brilabex.system.subsystems.SubsystemSingleton;
import com.brilabex.system.subsystems.UnStoppableSubsystem;
import com.brilabex.system.subsystems.messagestore.messages.PropertyMessage;
import com.brilabex.system.subsystems.messagestore.messages.ServiceMessage;
import com.brilabex.system.subsystems.messagestore.store.MessageStore;
import com.brilabex.things.connected.RemoteThing;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * Declares the single-row settings table whose fields initializeSubsystem reads by name; the field
 * names here must match the strings used there, and maximumThreadLife is later applied as seconds.
 */
@BrilabexConfigurationTableDefinitions(tables = {
	@BrilabexConfigurationTableDefinition(
		name = MessageStoreSubsystem.MESSAGE_STORE_SETTINGS, 
		description = "Message Store Settings",
		isMultiRow=false,
		dataShape=@BrilabexDataShapeDefinition(fields= {
			@BrilabexFieldDefinition(name="minimumThreadPoolSize", description="Minimum number of threads allocated to the message store processing thread pool", baseType="NUMBER", aspects= {"defaultValue:10", "friendlyName:Minimum threads allocated to message store processing pool"}, ordinal=0),
			@BrilabexFieldDefinition(name="maximumThreadPoolSize", description="Maximum number of threads allocated to the message store processing thread pool", baseType="NUMBER", aspects= {"defaultValue:100", "friendlyName:Maximum threads allocated to message store processing pool"}, ordinal=1),
			@BrilabexFieldDefinition(name="maximumQueueSize", description="Maximum number of entries to queue before adding an additional worker thread to the pool", baseType="NUMBER", aspects={"defaultValue:1000", "friendlyName:Maximum queue entries before adding new working thread"}, ordinal=2),
			@BrilabexFieldDefinition(name="maximumThreadLife", description="How long idle threads should remain in the pool in seconds", baseType="NUMBER", aspects= {"defaultValue:600000", "friendlyName:Idle thread timeout (sec.)"}, ordinal=3),
			@BrilabexFieldDefinition(name=MessageStoreSubsystem.Settings.MaximumMessageCount, description="Maximum number of messages to store.", baseType="NUMBER", aspects= {"defaultValue:1000", "friendlyName:Maximum message count"}, ordinal=4),
			@BrilabexFieldDefinition(name=MessageStoreSubsystem.Settings.InitialMessageDeliveryDelayName, description="Delay in milliseconds before messages are delivered to a recently connected thing.", baseType="NUMBER", aspects= {"defaultValue:5000", "friendlyName:Time (ms) before delivering messages to a recently connected thing"}, ordinal=5)
		})
	)
})
public class MessageStoreSubsystem extends Subsystem implements UnStoppableSubsystem {
	// Table name shared by the annotation and every get, set and save call, so renaming it in one
	// place alone breaks the lookups.
	final static String MESSAGE_STORE_SETTINGS = "MessageStoreSettings";

	// Column added to every listed row so entries from different things can be told apart in one
	// table.
	public static final String CONNECTED_THINGNAME_KEY = "ConnectedThing";

	// Field-name constants shared by the annotation and the setting calls; the numeric delay
	// mirrors the table's defaultValue of 5000.
	class Settings {
		public static final String MaximumMessageCount = "maxMessageCount";

		public static final int InitialMessageDeliveryDelay = 5000;
		public static final String InitialMessageDeliveryDelayName = "initialMessageDeliveryDelay";
	}
	
	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(MessageStoreSubsystem.class);
	
	// Settings cached from the table by initializeSubsystem; the setters below change the message
	// count and delay at run time, while the pool values only take effect when the dispatcher is
	// built.
	private int _minPoolSize;
	private int _maxPoolSize;
	private int _maxQueueSize;
	private int _maxThreadLife;
	private int _maxMessageCount;
	private int _msgDeliveryDelay;

	private static final SubsystemSingleton<MessageStoreSubsystem> singleton = new SubsystemSingleton<MessageStoreSubsystem>(MessageStoreSubsystem.class);
	public static MessageStoreSubsystem getSubsystemInstance() {
		return singleton.getInstance();
	}
	// Static, so one pool serves every instance; it stays null until initializeDispatcher runs, so
	// initializeSubsystem must come before stop, reset, IsLocalRunning or any queueing call.
	protected static MonitoredThreadPoolExecutor dispatcher = null;
	public static MonitoredThreadPoolExecutor getDispatcher() { return dispatcher; }
	
	protected void initializeDispatcher(){
		// The queue is bounded by maximumQueueSize, which must be at least 1 or
		// LinkedBlockingQueue refuses it; with a bounded queue, threads beyond the minimum are
		// added only once the queue is full.
		BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(_maxQueueSize);
		dispatcher = new MonitoredThreadPoolExecutor("MessageStore", _minPoolSize, _maxPoolSize, _maxThreadLife, TimeUnit.SECONDS, workQueue);
		// Lets even the minimum threads exit after the idle timeout, so an idle pool can shrink to
		// zero threads.
		dispatcher.allowCoreThreadTimeOut(true);
		_logger.info("Message Store Async task created [pool size: {}, thread idle timeout: {}]", _minPoolSize, _maxThreadLife);		
	}
	
	// Each gauge calls getDispatcher when it is sampled rather than capturing the pool now, so it
	// reads whatever dispatcher is current at that moment.
	private void registerMetrics() {
		MetricsStateManager.registerGauge(MetricInfo.MESSAGE_STORE_CORE_POOL_SIZE, ()->{ return getSubsystemInstance().getDispatcher().getCorePoolSize(); });
		MetricsStateManager.registerGauge(MetricInfo.MESSAGE_STORE_MAX_POOL_SIZE, ()->{ return getSubsystemInstance().getDispatcher().getMaximumPoolSize(); });
		MetricsStateManager.registerGauge(MetricInfo.MESSAGE_STORE_CURRENT_POOL_SIZE, ()->{ return getSubsystemInstance().getDispatcher().getPoolSize(); });
		MetricsStateManager.registerGauge(MetricInfo.MESSAGE_STORE_ACTIVE_THREADS, ()->{ return getSubsystemInstance().getDispatcher().getActiveCount(); });
		MetricsStateManager.registerGauge(MetricInfo.MESSAGE_STORE_QUEUE_SIZE, ()->{ return getSubsystemInstance().getDispatcher().getQueue().size(); });
		MetricsStateManager.registerGauge(MetricInfo.MESSAGE_STORE_LARGEST_POOL_SIZE, ()->{ return getSubsystemInstance().getDispatcher().getLargestPoolSize(); });
		MetricsStateManager.registerGauge(MetricInfo.MESSAGE_STORE_TASK_COUNT, ()->{ return getSubsystemInstance().getDispatcher().getTaskCount(); });
		MetricsStateManager.registerGauge(MetricInfo.MESSAGE_STORE_COMPLETED_TASK_COUNT, ()->{ return getSubsystemInstance().getDispatcher().getCompletedTaskCount(); });

	}
	
	// All settings are read before initializeDispatcher because it builds the pool from the cached
	// size, queue and lifetime fields.
	@Override
	public void initializeSubsystem() throws Exception {
		_minPoolSize = getIntegerConfigurationSetting(MESSAGE_STORE_SETTINGS, "minimumThreadPoolSize");
		_maxPoolSize = getIntegerConfigurationSetting(MESSAGE_STORE_SETTINGS, "maximumThreadPoolSize");
		_maxQueueSize = getIntegerConfigurationSetting(MESSAGE_STORE_SETTINGS, "maximumQueueSize");		
		_maxThreadLife = getIntegerConfigurationSetting(MESSAGE_STORE_SETTINGS, "maximumThreadLife");
		_maxMessageCount = getIntegerConfigurationSetting(MESSAGE_STORE_SETTINGS, Settings.MaximumMessageCount);
		_msgDeliveryDelay = getIntegerConfigurationSetting(MESSAGE_STORE_SETTINGS, Settings.InitialMessageDeliveryDelayName);

		initializeDispatcher();
		this.registerMetrics();

	}

	// shutdown stops new work while tasks already queued still run; later queueing calls are
	// rejected and fall back to running on the caller.
	@Override
	public void stopSubsystem(ContextType contextType) throws Exception{
		if(getDispatcher() != null) {
			getDispatcher().shutdown();
		}
	}
	
	// The logger is raised to INFO so these lines print, then set to WARN in the finally block
	// whatever level it had before; a logging failure is only warned about.
	@Override
	public void logSubsystemSettings() {
		try{
			enableLogging();			
			_logger.info("MessageStore Subsystem Settings");
			_logger.info("----------------------------------------");
			_logger.info("Thread Pool Minimum Size = {}", _minPoolSize);
			_logger.info("Thread Pool Maximum Size = {}", _maxPoolSize);
			_logger.info("Max Queue Size = {}" , _maxQueueSize);
			_logger.info("Max Thread Life = {}", _maxThreadLife);
			_logger.info("Max Message Count = {}", _maxMessageCount);			
			_logger.info("----------------------------------------");
		}catch(Exception x){
			_logger.warn("A problem occurred while trying to log MessageStore subsystem settings, continuing: {} ", x.getMessage());
		}finally{
			disableLogging();
		}		
	}
	
	// Uses the limit current at call time, so stores created after SetMaxMessageCount get the new
	// value.
	public MessageStore createMessageStore(String thingName) {
		return new MessageStore(thingName, _maxMessageCount);
	}
	
	// Requires the dispatcher to exist, since getDispatcher returns null before initialization.
	@Override
	protected void resetSubsystemPerformanceMetrics()
	{
		getDispatcher().resetBrilabexMetrics();
	}
	
	// Both the base check and a live pool are needed; after stopSubsystem the pool is shut down
	// and this returns false.
	@Override
	public Boolean IsLocalRunning() throws Exception {
		boolean result = super.IsLocalRunning()
				&& !getDispatcher().isShutdown();
		return result;
	}

	/**
	 * Collects the message store entries of all enabled remote things
	 * 
	 * @return
	 * @throws Exception
	 */
	@BrilabexServiceDefinition(name="GetAllMessageStoreEntries", description="Returns all of the items waiting in the message store", category="Queuing")
	@BrilabexServiceResult(name="result", description="Message Store Entries", baseType="INFOTABLE", aspects={"dataShape:MessageStoreList"})
	public InfoTable GetAllMessageStoreEntries() throws Exception {
		// Rows from every enabled remote thing go into one table of the MessageStoreList shape;
		// disabled things and entities that are not remote things are skipped.
		InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape("MessageStoreList");
		
		ThingManager thingManager = ThingManager.getInstance();
		for(RootEntity rootEntity : thingManager.getEntityCollection().values()) {
			if( rootEntity instanceof RemoteThing ) {
				if( ((RemoteThing)rootEntity).isEnabled() ) {
					getMessageStoreEntries((RemoteThing)rootEntity, result);
				}
			}
		}
		return result;
	}
	
	/**
	 * Append to passed in result message store entries for the specified remote thing
	 * 
	 * @param remoteThing
	 * @param result
	 */
	private void getMessageStoreEntries(RemoteThing remoteThing, InfoTable result) {
		// Property writes come from a map keyed by name, so each property contributes at most one
		// row, and they are listed before service invocations.
		for( Map.Entry<String, PropertyMessage> propertyEntry : remoteThing.getMessageStore().getPropertyWritesMap().entrySet() ) {
			ValueCollection values = propertyEntry.getValue().toValueCollection();
			values.put(MessageStoreSubsystem.CONNECTED_THINGNAME_KEY, new StringPrimitive(remoteThing.getName()));
			result.addRow(values);
		}
		// Each service invocation in the store adds its own row, in the order the store's
		// collection iterates.
		for( ServiceMessage serviceMessage : remoteThing.getMessageStore().getServiceInvocations() ) {
			ValueCollection values = serviceMessage.toValueCollection();
			values.put(MessageStoreSubsystem.CONNECTED_THINGNAME_KEY, new StringPrimitive(remoteThing.getName()));
			result.addRow(values);
		}
	}
	
	@BrilabexServiceDefinition(name="GetMessageStoreEntries", description="Returns all of the items waiting in the message store", category="Queuing")
	@BrilabexServiceResult(name="result", description="Message Store Entries", baseType="INFOTABLE", aspects={"dataShape:MessageStoreList"})
	public InfoTable GetMessageStoreEntries(@BrilabexServiceParameter(name="thingName", description = "Name of the connected thing", baseType="STRING") String thingName) throws Exception {
		// Validation and lookup come first, so a missing or unknown thing fails before the result
		// table is built.
		RemoteThing remoteThing = getRemoteThing(thingName);
		InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape("MessageStoreList");
		getMessageStoreEntries(remoteThing, result);
		return result;
	}
	
	@BrilabexServiceDefinition(name="DeletePropertyWrite", description="Removes a queued property write from the message store", category="Queuing")
	public void DeletePropertyWrite(@BrilabexServiceParameter(name="thingName", description = "Name of the connected thing", baseType="STRING") String thingName,
			                        @BrilabexServiceParameter(name="propertyName", description = "Name of the property to remove", baseType="STRING") String propertyName) throws Exception {
		// The property name is checked before the thing is resolved, so an empty name is reported
		// even when the thing name is also bad.
		if( StringUtilities.isNullOrEmpty(propertyName) )
			throw new Exception("Parameter 'propertyName' must be supplied");
		
		RemoteThing remoteThing = getRemoteThing(thingName);
		
		remoteThing.getMessageStore().removePropertyWrite(propertyName);
	}
	
	// Shared lookup for every per-thing service and both counted queueing methods: a null or empty
	// name and a name with no entity each raise an Exception with a readable message.
	private RemoteThing getRemoteThing(String thingName) throws Exception {
		if( StringUtilities.isNullOrEmpty(thingName) )
			throw new Exception("Parameter 'thingName' must be supplied");
		
		ThingManager manager = ThingManager.getInstance();
		RemoteThing remoteThing = (RemoteThing)manager.getEntity(thingName);
		
		if( remoteThing == null )
			throw new Exception("Connected thing [" + thingName + "] not found");
		
		return remoteThing;
	}
	
	@BrilabexServiceDefinition(name="ClearPropertyWrites", description="Removes all queued property writes from the message store", category="Queuing")
	public void ClearPropertyWrites(@BrilabexServiceParameter(name="thingName", description = "Name of the connected thing", baseType="STRING") String thingName) throws Exception {
		RemoteThing remoteThing = getRemoteThing(thingName);
		remoteThing.getMessageStore().clearPropertyWrites();
	}

	@BrilabexServiceDefinition(name="DeleteServiceInvoke", description="Removes a queued service invocation from the message store", category="Queuing")
	public void DeleteServiceInvoke(@BrilabexServiceParameter(name="thingName", description = "Name of the connected thing", baseType="STRING") String thingName,
			                        @BrilabexServiceParameter(name="messageID", description = "ID of the service invocation to remove", baseType="INTEGER") Integer messageID) throws Exception {
		// Here the thing is resolved before messageID is checked, so an unknown thing is reported
		// first.
		RemoteThing remoteThing = getRemoteThing(thingName);
		if( messageID == null )
			throw new Exception("Parameter 'messageID' must be supplied");		
		remoteThing.getMessageStore().deleteServiceInvoke(messageID);
	}

	@BrilabexServiceDefinition(name="ClearServiceInvocations", description="Removes all queued service invocations from the message store", category="Queuing")
	public void ClearServiceInvocations(@BrilabexServiceParameter(name="thingName", description = "Name of the connected thing", baseType="STRING") String thingName) throws Exception {
		RemoteThing remoteThing = getRemoteThing(thingName);
		remoteThing.getMessageStore().clearServiceInvocations();
	}

	@BrilabexServiceDefinition(name="GetMessageCount", description="Get the number of messages queued.", category="Queuing")
	@BrilabexServiceResult(name="result", description="Message Count", baseType="NUMBER")
	public int GetMessageCount(@BrilabexServiceParameter(name="thingName", description = "The name of the thing to query", baseType="STRING") String thingName) throws Exception {
		RemoteThing remoteThing = getRemoteThing(thingName);
		// Passes the current limit along with the request; how the store uses it is decided by
		// MessageStore.
		return remoteThing.getMessageStore().getCurrentMessageCount(_maxMessageCount);
	}

    @BrilabexServiceDefinition(name="GetInitialMessageDeliveryDelay", description="Get the initial delay (ms) before delivering messages to a recently connected thing.", category="Settings")
    @BrilabexServiceResult(name="result", description="Initial delay before delivering messages to a recently connected thing", baseType="NUMBER")
    public int GetInitialMessageDeliveryDelay() throws Exception
    {
    	return _msgDeliveryDelay;
    }
    
    @BrilabexServiceDefinition(name="SetInitialMessageDeliveryDelay", description="Set the initial delay (ms) before delivering messages to a recently connected thing.", category="Settings")
    public void SetInitialMessageDeliveryDelay(@BrilabexServiceParameter(name="initialDelay", description="Initial delay before delivering messages to a recently connected thing", baseType="NUMBER") Double initialDelay) throws Exception
    {
    	// intValue truncates, so 2500.9 becomes 2500 ms; the new delay only applies to tasks
    	// created after this call.
    	int delay = initialDelay.intValue();
    	_msgDeliveryDelay = delay;
		// The value is stored and then the tables are saved, so the delay survives a restart.
		setConfigurationSetting(MESSAGE_STORE_SETTINGS, Settings.InitialMessageDeliveryDelayName, delay);
		SaveConfigurationTables();
    }
    
	@BrilabexServiceDefinition(name="GetMaxMessageCount", description="Get the maximum number of messages that can be queued per thing.", category="Settings")
	@BrilabexServiceResult(name="result", description="Maximum Message Count", baseType="NUMBER")
	public int GetMaxMessageCount() throws Exception {
		return _maxMessageCount;
	}
	 
	@BrilabexServiceDefinition(name="SetMaxMessageCount", description="Set the maximum number of messages that can be queued per thing.", category="Settings")
	public void SetMaxMessageCount(@BrilabexServiceParameter(name="maxMessages", description="Maximum number of messages", baseType="NUMBER") Double maxMessages) throws Exception {
		// Truncated like the delay, so 750.6 becomes 750.
		int newMaxMessageCount = maxMessages.intValue();
		// The old limit is kept before the field is overwritten because each store is given both
		// values, for example 1000 and 500 when shrinking.
		int oldMaxMessageCount = _maxMessageCount;
		_maxMessageCount = newMaxMessageCount;
		
		ThingManager thingManager = ThingManager.getInstance();
		for(RootEntity rootEntity : thingManager.getEntityCollection().values()) {
			if( rootEntity instanceof RemoteThing ) {
				// Only enabled remote things are adjusted; disabled ones keep the limit they were
				// created with.
				if( ((RemoteThing)rootEntity).isEnabled() ) {
					((RemoteThing)rootEntity).getMessageStore().setMaxMessageCount(oldMaxMessageCount, newMaxMessageCount);
				}
			}
		}
		
		// Saved so that initializeSubsystem reads the new limit on the next start.
		setConfigurationSetting(MESSAGE_STORE_SETTINGS, Settings.MaximumMessageCount, maxMessages);
		SaveConfigurationTables();
	}
	
	// Drains every stored property write and service invocation for the thing and hands them to a
	// single task. Failures, such as an unknown thing, are logged rather than thrown. A task the
	// executor will not take runs on the calling thread.
	public void queueConnectedThingUpdate(String thingName) {
		// Any failure, including a bad thing name, is caught below and logged with its stack, so
		// the caller never sees an exception.
		try{
			RemoteThing remoteThing = getRemoteThing(thingName);
			MessageStore store = remoteThing.getMessageStore();
			// Both clears hand back what was removed, so the store is empty of these messages
			// before the task is built.
			HashMap<String, PropertyMessage> properties = store.clearPropertyWrites();
			Queue<ServiceMessage> services = store.clearServiceInvocations();
			
			// When nothing was stored no task is created, which keeps idle reconnects from using
			// the pool.
			if(properties.isEmpty() && services.isEmpty())
				return;
			
			MessageStoreTask task = new MessageStoreTask(thingName, properties, services, _msgDeliveryDelay);
			try {
				getDispatcher().execute(task);
			} catch(RejectedExecutionException rx) {
				// The drained messages are no longer in the store, so they are delivered here.
				task.run();
			}
		}catch(Exception x){
			boolean dumpStack = true;
			String context = "Message Store Task Rejected for connected thing: [" + thingName + "]";
			LogUtilities.logExceptionDetails(MessageStoreSubsystem.class, x, context, dumpStack);
		}
	}
	
	/**
	 * Queue delivery of up to maxCount stored messages for a connected thing,
	 * using the configured initial delivery delay
	 * @param thingName
	 * @param maxCount
	 * @return number of messages taken from the store
	 */
	public int queueConnectedThingUpdate(String thingName, int maxCount) {
		return queueConnectedThingUpdate(thingName, maxCount, _msgDeliveryDelay);
	}
	
	// Property writes take priority over service invocations within maxCount; for example, with
	// maxCount 10 and 7 stored properties, at most 3 invocations are taken, and the return value
	// is the total drained.
	public int queueConnectedThingUpdate(String thingName, int maxCount, int msgDeliverydelay) {
		int numberDequeued = 0;
		
		try{
			RemoteThing remoteThing = getRemoteThing(thingName);
			MessageStore store = remoteThing.getMessageStore();
			// At most maxCount property writes leave the store here, and numberDequeued counts
			// them.
			HashMap<String, PropertyMessage> properties = store.clearPropertyWrites(maxCount);
			numberDequeued += properties.size();
			Queue<ServiceMessage> services = null;			
			// Invocations are only drained when properties left room; with maxCount 10 and 10
			// properties taken, services stays null.
			if(numberDequeued < maxCount)
			{
				services = store.clearServiceInvocations(maxCount-numberDequeued);
				numberDequeued += services.size();
			}

			// Nothing drained means no task is created and 0 is returned.
			if(properties.isEmpty() && (services==null || services.isEmpty()))
			{
				return 0;
			}
			
			// A null services queue is replaced by an empty list so the task always receives a
			// queue.
			MessageStoreTask task = new MessageStoreTask(thingName, properties, services!=null ? services : new LinkedList<ServiceMessage>(), msgDeliverydelay);
			try {
				getDispatcher().execute(task);
			} catch(RejectedExecutionException rx) {
				// The drained messages are no longer in the store, so they are delivered here.
				task.run();
			}
		}catch(Exception x){
			boolean dumpStack = true;
			String context = "Message Store Task Rejected for connected thing: [" + thingName + "]";
			LogUtilities.logExceptionDetails(MessageStoreSubsystem.class, x, context, dumpStack);
			// Any exception makes the method report 0 messages taken.
			numberDequeued = 0;
		}
		
		return numberDequeued;
	}

	// Paired with disableLogging in logSubsystemSettings so the INFO lines are emitted only for
	// that block.
	private void enableLogging(){
		LogUtilities.setLoggerLevel(this.getClass().getName(), Level.INFO);		
	}
	
	private void disableLogging(){
		LogUtilities.setLoggerLevel(this.getClass().getName(), Level.WARN);
	}

	// Delegates with a fixed mashup name string.
	@Override
	public void migrateHomeMashup(boolean persist) throws Exception
	{
		migrateHomeMashup(persist, "MonitoringMessageStoreSubsystem");
	}
}
