/*
 * A Quartz job that turns each cron firing into a ScheduledEvent on the scheduler thing that owns
 * the trigger. SchedulerThing.startJob names both the job and the trigger after the thing and puts
 * runAsUser into the job data. execute first skips non-singleton cluster members. It then looks up
 * the thing, checks that it is enabled and running, and resolves the run-as security context.
 * Finally it hands off to createAndDispatchBrilabexEvent, which builds a one-row event table
 * holding the fire time and dispatches it in the background. Any exception is logged and rethrown
 * to Quartz as a JobExecutionException.
 */
package com.brilabex.things.scheduler;

import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.users.RunAsUserUtilities;
import com.brilabex.system.BrilaBexServer;
import com.brilabex.things.events.BrilabexEvent;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.webservices.context.ThreadLocalContext;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;

public final class ScheduleExecutor implements Job {
	// Logger
	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(ScheduleExecutor.class);
	
    /**
     * Returns normally in every skip case, so Quartz records those firings as successful and does
     * not treat them as errors.
     */
    public void execute(final JobExecutionContext executionContext) throws JobExecutionException {
    	// Sanity Check 
    	// If we are clustered, then check to see if we're the singleton server. If we're not then don't do anything
    	if (BrilaBexServer.getInstance().isClusteredMode() && !BrilaBexServer.getInstance().isSingletonServer()) {
    		_logger.debug("Scheduled Event suppressed due to this server not being the singleton server");
    		return;
    	}
    	
        try {
            // The trigger's key name is the thing name, because startJob builds the trigger with
            // the thing's name as both name and group.
            String thingName = executionContext.getTrigger().getKey().getName();
            
            if(_logger.isDebugEnabled()) {
            	_logger.debug("Executing Scheduled Event on Behalf of {}", thingName);
            } 
            
            // The merged map combines job and trigger data; the runAsUser entry comes from the
            // JobDataMap built in startJob.
            JobDataMap jobData = executionContext.getMergedJobDataMap();
            SchedulerThing thing = (SchedulerThing)ThingUtilities.findThingDirect(thingName);
            
            if(thing == null) {
                // Thrown inside the try, so it is logged and wrapped by the catch below rather
                // than escaping directly.
                throw new Exception("Unable to execute Scheduled Event - Thing [" + thingName + "] does not exist");
            }
            // A disabled or stopped thing is only logged as a warning, so the firing ends quietly
            // without raising an error.
            if (!thing.isEnabled() || !thing.isRunning()) {
                _logger.warn("Unable to execute Scheduled Event - Thing [{}] was disabled", thingName);
                return;
            }
            
            // resolve /runAsUser/ appropriately
            SecurityContext securityContext = RunAsUserUtilities.getInitializedRunAsUserSecurityContext(jobData.getString("runAsUser"));
            // A null context is tolerated only for legacy entities; in that case the event is
            // dispatched with a null security context.
            if(securityContext == null && !RunAsUserUtilities.isLegacyEntity(thing)) {
            	_logger.warn("Unable to execute Scheduled Event - Run As User security context was null for Thing [{}]", thingName);
            	return;
            }

            // getFireTime().getTime() gives the scheduled fire time in epoch milliseconds, not the
            // moment this code runs.
            createAndDispatchBrilabexEvent(thing, securityContext, executionContext.getFireTime().getTime());
            
            if(_logger.isDebugEnabled()) {
            	_logger.debug("Scheduled Event Executed: [name = {}]", thingName);
            }
        } 
        catch (Exception e) {
        	LogUtilities.logExceptionDetails(ScheduleExecutor.class, e);
            throw new JobExecutionException(e);
        }
    }

	/**
	 * Package-private. If any step of building or dispatching fails, the error is wrapped in an
	 * exception naming the scheduler thing.
	 */
	void createAndDispatchBrilabexEvent(SchedulerThing schedulerThing, SecurityContext securityContext, long executionContextFireTime) throws Exception {
        String schedulerThingName = schedulerThing.getName();
        BrilabexEvent event = null;
        try {
        	event = new BrilabexEvent();
    		event.setTraceActive(ThreadLocalContext.isTraceActive());
    		event.setSecurityContext(securityContext);
    		event.setSource(schedulerThingName);
    		event.setEventName(SchedulerThing.SCHEDULED_EVENT);
    		InfoTable data = new InfoTable();
    		// The data shape is the one cached by SchedulerThing.startThing, so it is null if the
    		// thing has not been started.
    		data.setDataShape(schedulerThing.getEventDataShape());
    		ValueCollection values = new ValueCollection();
    		// The single row carries the firing time under the key "timestamp".
    		values.put("timestamp", new DatetimePrimitive(executionContextFireTime));
    		data.addRow(values);
    		event.setEventData(data);
    		schedulerThing.dispatchBackgroundEvent(event);
        } 
        catch (Exception eExecute) {
        	throw new Exception("Scheduled Event Dispatch Failure: " + schedulerThingName, eExecute);
        }
	}
}
