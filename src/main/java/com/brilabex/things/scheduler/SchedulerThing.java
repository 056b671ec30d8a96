/*
 * Runs one Quartz cron job per thing and raises ScheduledEvent through ScheduleExecutor.
 * startThing reads the cron string and loads the event data shape. processStartNotification,
 * changes to Enabled while the thing is ON, and applyLifeCycleEvent then start or stop the job
 * according to Enabled. startJob always deletes any existing job first, then schedules
 * ScheduleExecutor under a key whose name and group are both the thing name, passing runAsUser in
 * the job data. ScheduleExecutor later finds this thing by that trigger name and dispatches the
 * event through it.
 */
package com.brilabex.things.scheduler;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.entities.collections.EntityReferenceTypeMap;
import com.brilabex.entities.scan.EntityDependencyContext;
import com.brilabex.entities.scan.EntityDependencyHelper;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinitions;
import com.brilabex.metadata.annotations.BrilabexDataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexEventDefinition;
import com.brilabex.metadata.annotations.BrilabexEventDefinitions;
import com.brilabex.metadata.annotations.BrilabexFieldDefinition;
import com.brilabex.metadata.annotations.BrilabexPropertyDefinition;
import com.brilabex.metadata.annotations.BrilabexPropertyDefinitions;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.security.authentication.AuthenticatorException;
import com.brilabex.security.users.RunAsUserUtilities;
import com.brilabex.system.ContextType;
import com.brilabex.system.managers.DataShapeManager;
import com.brilabex.things.Thing;
import com.brilabex.things.ThingState;
import com.brilabex.things.events.EntityEventProcessor;
import com.brilabex.things.properties.ThingProperty;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.structs.VTQ;

import java.util.Collections;

import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;

/**
 * Enabled is not persistent; initializeThing seeds it from the "enabled" settings field, whose
 * capitalized name matches this property.
 */
@BrilabexPropertyDefinitions(
		properties = { 
				@BrilabexPropertyDefinition( name = "Enabled", description = "Current enabled status", baseType = "BOOLEAN", aspects = { "isPersistent:false", "isReadOnly:false" })
				})
@BrilabexEventDefinitions(
		events = {
				@BrilabexEventDefinition(name = "ScheduledEvent", description = "Scheduled event", dataShape = "ScheduledEvent") 
				})
@BrilabexConfigurationTableDefinitions(
		tables = {
				@BrilabexConfigurationTableDefinition(name = "Settings", description = "General Settings", isMultiRow = false, isHidden = true, dataShape = 
						@BrilabexDataShapeDefinition(fields = {
								@BrilabexFieldDefinition(name = "schedule", description = "Execution Schedule (Cron String)", baseType = "SCHEDULE", aspects = { "defaultValue:0 0/1 * * * ?" }), 
								@BrilabexFieldDefinition(name = "enabled", description = "Automatically enable scheduler on startup", baseType = "BOOLEAN", aspects = { "defaultValue:true" }), 
								@BrilabexFieldDefinition(name = "runAsUser", description = "User context in which to run event handlers", baseType = "USERNAME")
								})
						)
		})
public class SchedulerThing extends Thing {

	private static final long serialVersionUID = 1L;

	public static final String TEMPLATE_SCHEDULER = "Scheduler";
	public static final String SCHEDULED_EVENT = "ScheduledEvent";
	private static final String SCHEDULED_EVENT_DATASHAPE = "ScheduledEvent";
	private static final String PROPERTY_ENABLED = "Enabled";
	
	// Empty until startThing reads it, so startJob depends on startThing having run first.
	private String _schedule = "";
	// Holds the most recently built job and trigger; stopJob deletes by key and does not use these
	// fields.
	private JobDetail _jobDetail = null;
	private Trigger _trigger = null;
	// Null until startThing loads it; ScheduleExecutor reads it through getEventDataShape.
	private DataShapeDefinition _scheduledEventDatashape;
	private EntityEventProcessor entityEventProcessor = EntityEventProcessor.getInstance();
		

	public SchedulerThing() {
      super();
	}

	@Override
	protected void initializeThing(ContextType contextType) throws Exception  {

		super.initializeThing(contextType);

		try {
			// For each Settings field, the property with the capitalized field name is seeded; for
			// example, "enabled" maps to "Enabled". Fields with no such property are skipped.
			for (FieldDefinition field : this.getConfigurationData().getConfigurationTable("Settings").getDataShape().getFields().values()) {
				String fieldName = field.getName();
				String propertyName = StringUtilities.capitalize(fieldName);
				ThingProperty property = internalGetProperty(propertyName);
				if (property != null) {
					IPrimitiveType value = this.getConfigurationData().getPrimitive("Settings", field.getName());
					// Falls back first to the field's declared default and then to the base type's
					// default, so the property gets some value when the config has none.
					if(value == null) {
						value = field.getDefaultValue();
					}
					if (value == null) {
						value = BaseTypes.GetDefault(field.getBaseType());
					}
					try {
						internalSetPropertyVTQ(property, new VTQ(value), false, false);
					} catch (Exception ex) {
						_logger.error("Problem initializing user property {}", field.getName(), ex);
					}
				}
			}
		} 
		catch(Exception e) {}
		
		// Non-legacy schedulers must name a run-as user; throwing here aborts initialization.
		if(!RunAsUserUtilities.isLegacyEntity(this)) {
			// perform additional validation of the configuration table
			String runAsUser = (String) this.getConfigurationData().getValue("Settings", "runAsUser");
			if(StringUtilities.isBlank(runAsUser)) {
				throw(new Exception("The runAsUser field was empty!"));
			}
		}
	}
	
	/**
	 * Validates the new run-as user in the configuration table.
	 */
	@Override
	protected void preProcessConfigurationTable(String tableName, InfoTable configurationTable) throws Exception {
		super.preProcessConfigurationTable(tableName, configurationTable);

		// Run-as user validation is delegated, scoped by the entity type derived from this thing.
		RunAsUserUtilities.isNewRunAsUserValid(RunAsUserUtilities.getRunAsUserEntityType(this), this, tableName, configurationTable);
	}
	
	/**
	 * Starts or stops the scheduled job when the Enabled property is set while the thing is running.
	 */
	@Override
	public void preprocessSetPropertyVTQ(ThingProperty property, VTQ newValue, boolean withUpdate) throws Exception {
		String propertyName = property.getPropertyDefinition().getName();
		
		// Config Property PROPERTY_ENABLED Processing
		if (propertyName.equalsIgnoreCase(PROPERTY_ENABLED) && getState() == ThingState.ON) {
			Boolean value = ((BooleanPrimitive)newValue.getValue()).getValue();
			if (value) {
				startJob();
			} else {
				stopJob();
			}
			// Records this thing's name with the entity event processor after each start or stop
			// triggered by a property change.
			entityEventProcessor.addEntityEventToCache(Collections.singletonList(getName()));
		}
		
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void startThing(ContextType contextType) throws Exception {
		if (_logger.isDebugEnabled()) {
			_logger.debug("Starting scheduler thing {}", this.getName());
		}
		
		_schedule = (String)this.getConfigurationData().getValue("Settings", "schedule");
		// Resolves the ScheduledEvent data shape by name once at start, so each firing reuses it.
		_scheduledEventDatashape = DataShapeManager.getInstance().getEntityDirect(SCHEDULED_EVENT_DATASHAPE).getDataShape();
	}

	@BrilabexServiceDefinition(name = "DisableScheduler", description = "Disable this scheduler", category = "Scheduler")
	public void DisableScheduler() throws Exception {
		// Writes Enabled through the normal property path with update set; any job change follows
		// from that property change.
		setPropertyVTQ(PROPERTY_ENABLED, new VTQ((IPrimitiveType) new BooleanPrimitive(false)), true);
	}
	
	@BrilabexServiceDefinition(name = "EnableScheduler", description = "Enable this scheduler", category = "Scheduler")
	public void EnableScheduler() throws Exception {
		setPropertyVTQ(PROPERTY_ENABLED, new VTQ((IPrimitiveType) new BooleanPrimitive(true)), true);
	}
	
	@Override
	protected void processStartNotification(ContextType contextType) {
		try {
            // A missing value is treated as disabled, so the job is removed rather than scheduled.
            Boolean enabled = ((BooleanPrimitive)this.internalGetProperty(PROPERTY_ENABLED).getValue()).getValue();
            if(enabled == null) {
                enabled = false;
            }
            
            if (enabled) {
				startJob();
			} else {
				stopJob();
			}
		} 
		catch(Exception eStart) {	
			// Errors are logged and not rethrown, so start processing of the thing continues.
			_logger.error("Error Processing Start Notification in [{}] : {}", getName(), eStart.getMessage(), eStart);
		}
	}
	
	public DataShapeDefinition getEventDataShape() {
		return _scheduledEventDatashape;
	}

	private void startJob() throws AuthenticatorException, SchedulerException {
		// Deleting first lets the job be rescheduled under the same key, which Quartz would
		// otherwise reject as already existing.
		stopJob();

		// transfer the configuration settings from the thing into the JobDetail
		JobDataMap data = new JobDataMap();
		
		String runAsUser = (String) this.getConfigurationData().getValue("Settings", "runAsUser");
		if(!StringUtilities.isNullOrEmpty(runAsUser)) {
			// ensure the user *is* enabled
			RunAsUserUtilities.isUserEnabled(runAsUser);
		}
		// Stored even when null or empty; ScheduleExecutor reads it back with
		// getString("runAsUser").
		data.put("runAsUser", runAsUser);

		// The job key uses the thing name as both name and group, which lets stopJob rebuild the
		// same key to delete it.
		_jobDetail = JobBuilder.newJob(ScheduleExecutor.class)
			.withIdentity(this.getName(), this.getName())
			.usingJobData(data)
			.build();

		// 0 0/1 * * * ?          run every minute
		// 0 0/5 14,18 * * ?      run every 5 minutes in 14h and 18h
		// 0 15 13 ? * MON-FRI    run every week day at 13:15

		CronScheduleBuilder scheduleBuilder = CronScheduleBuilder.cronSchedule(_schedule);

		// The trigger name doubles as the thing lookup key in ScheduleExecutor.execute.
		_trigger = TriggerBuilder.newTrigger()
				.withIdentity(this.getName(), this.getName())
				.withSchedule(scheduleBuilder)
				.build();

		Scheduler.getInstance().getScheduler().scheduleJob(_jobDetail, _trigger);

	}

	private void stopJob() {
		try {
			// In Quartz, deleting a job also removes its triggers; a job that does not exist is
			// not treated as an error.
			Scheduler.getInstance().getScheduler().deleteJob(new JobKey(this.getName(), this.getName()));
		} 
		catch(Exception e) { /* Exception ignored as we may not have been init'd*/ }
	}

	@Override
	protected void stopThing(ContextType contextType) {
		this.stopJob();
	}

	@Override
	public EntityReferenceTypeMap getDependencies() {
		// Adds the run-as user to the dependencies reported by the base class.
		return RunAsUserUtilities.addRunAsUserDependencies(this, super.getDependencies());
	}
	
	@Override
	public void scanDependencies(EntityDependencyContext entityDependencyContext) throws Exception {
		super.scanDependencies(entityDependencyContext);
		EntityDependencyHelper.scanSchedulerThing(this, entityDependencyContext);
	}
	
	@Override
	public void applyLifeCycleEvent() {
		// Enabled is read from the property cache; if the cached entry or its value is null, the
		// current job is left as it is.
		VTQ cachedVTQ = this.getPropertyValueInCache(internalGetProperty(PROPERTY_ENABLED).getPropertyDefinition(), null);
		Boolean enabled=false;
		if(cachedVTQ == null) {
			_logger.error("Unable to apply lifecycle event for scheduler {} as scheduler state not found in cache", this.getName());
			return;
		}else {
			enabled = ((BooleanPrimitive)cachedVTQ.getValue()).getValue();
			if(enabled == null) {
				_logger.error("Unable to apply lifecycle event for scheduler {} as scheduler state not found in cache", this.getName());
				return;
			}
		}
		if(enabled) {
			try{
				// Failures to schedule are logged only; disabling goes straight to stopJob, which
				// never throws.
				startJob();
			}
			catch(Exception exception) {
				_logger.error("Error Processing lifecycle event in [{}] : {}", getName(), exception.getMessage(), exception);
			}
		}
		else {
			stopJob();
		}
		
	}
}
