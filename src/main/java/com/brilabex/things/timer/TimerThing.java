/*
 * Runs a per-thing periodic scheduler that fires a Timer event carrying a timestamp row, using a
 * daemon java.util.Timer whose period comes from the Settings updateRate. initializeThing seeds
 * the Enabled property from cache, configuration or defaults and requires a runAsUser for
 * non-legacy things. startThing then reads the interval and the event data shape. The start
 * notification, Enabled property changes while ON, and lifecycle events all lead to startTimer or
 * stopTimer. On each tick, TimerEventHandler runs on the timer thread, skips non-singleton cluster
 * nodes, resolves the run-as user's security context and calls createAndDispatchBrilabexEvent.
 */
package com.brilabex.things.timer;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.entities.collections.EntityReferenceTypeMap;
import com.brilabex.entities.scan.EntityDependencyContext;
import com.brilabex.entities.scan.EntityDependencyHelper;
import com.brilabex.logging.LogUtilities;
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
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.users.RunAsUserUtilities;
import com.brilabex.system.ContextType;
import com.brilabex.system.BrilaBexServer;
import com.brilabex.system.managers.DataShapeManager;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.things.Thing;
import com.brilabex.things.ThingState;
import com.brilabex.things.events.EntityEventProcessor;
import com.brilabex.things.events.BrilabexEvent;
import com.brilabex.things.properties.ThingProperty;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.structs.VTQ;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;

/**
 * Enabled is declared non-persistent and writable. The hidden Settings table supplies updateRate
 * (the period in milliseconds, default 60000), the startup enabled flag, and the runAsUser whose
 * security context TimerEventHandler puts on each event.
 */
@BrilabexPropertyDefinitions(properties = {
        @BrilabexPropertyDefinition(name = TimerThing.PROPERTY_ENABLED, description = "Current enabled status", baseType = "BOOLEAN", aspects = {"isPersistent:false", "isReadOnly:false"})})
@BrilabexEventDefinitions(events = {
        @BrilabexEventDefinition(name = TimerThing.TIMER, description = "Timer event", dataShape = TimerThing.TIMER_EVENT_DATASHAPE)})
@BrilabexConfigurationTableDefinitions(tables = {
        @BrilabexConfigurationTableDefinition(name = "Settings", description = "General Settings", isMultiRow = false, isHidden = true, dataShape = @BrilabexDataShapeDefinition(fields = {
                @BrilabexFieldDefinition(name = "updateRate", description = "Update rate", baseType = "NUMBER", aspects = {"defaultValue:60000"}),
                @BrilabexFieldDefinition(name = "enabled", description = "Automatically enable timer on startup", baseType = "BOOLEAN", aspects = {"defaultValue:true"}),
                @BrilabexFieldDefinition(name = "runAsUser", description = "User context in which to run event handlers", baseType = "USERNAME")})
        )})
public class TimerThing extends Thing {
    private static final long serialVersionUID = 1L;
    public static final String TIMER = "Timer";
    public static final String TIMER_EVENT_DATASHAPE = "TimerEvent";
    public static final String PROPERTY_ENABLED = "Enabled";
    // One minute in milliseconds, used as the period when updateRate is null.
    private static final long DEFAULT_TIMER_RATE = 60000;

    // Null whenever no schedule is active: stopTimer cancels and clears it, and startTimer
    // replaces it.
    private Timer _timer;
    // Period in milliseconds, set by startThing. A value of 0 or below would make
    // scheduleAtFixedRate throw IllegalArgumentException.
    private long updateInterval;
    // Loaded in startThing and applied by createAndDispatchBrilabexEvent to each payload, so it is
    // null until startThing has run.
    private DataShapeDefinition _timerEventDatashape;

    private EntityEventProcessor entityEventProcessor = EntityEventProcessor.getInstance();

    @Override
    protected void initializeThing(ContextType contextType) throws Exception {
        // Base initialization runs before the loop below reads configuration data and properties.
        super.initializeThing(contextType);


        // Each Settings field is matched to a property by capitalizing its name (for example,
        // enabled maps to Enabled), and fields with no matching property are skipped. Precedence
        // runs from the configuration value, to the cached property value when one exists, then to
        // the field default, then to the base-type default. For example, with Settings enabled set
        // to true and a cached Enabled of false, Enabled ends up false.
        for (FieldDefinition field : this.getConfigurationData().getConfigurationTable("Settings").getDataShape().getFields().values()) {
            String fieldName = field.getName();
            String propertyName = StringUtilities.capitalize(fieldName);
            ThingProperty property = this.internalGetProperty(propertyName);
            if (property != null) {
                IPrimitiveType value = this.getConfigurationData().getPrimitive("Settings", fieldName);

                VTQ cachedVTQ = getPropertyValueInCache(property.getPropertyDefinition(), null);
                if (cachedVTQ != null) {
                    value = cachedVTQ.getValue();
                }

                if (value == null) {
                    value = field.getDefaultValue();
                }
                if (value == null) {
                    value = BaseTypes.GetDefault(field.getBaseType());
                }
                try {
                    // A failure for one property is only logged, and the loop continues with the
                    // next field.
                    internalSetPropertyVTQ(property, new VTQ(value), false, false);
                } catch (Exception ex) {
                    TimerThing._logger.error("Problem initializing user property {}", fieldName);
                }
            }
        }

        // Non-legacy timers must name a run-as user. A blank value throws and aborts
        // initialization, after the properties above have already been set.
        if (!RunAsUserUtilities.isLegacyEntity(this)) {
            String runAsUser = (String) getConfigurationData().getValue("Settings", "runAsUser");
            if (StringUtilities.isBlank(runAsUser)) {
                throw new Exception("The runAsUser field was empty!");
            }
        }
    }

    // Returns null until startThing has loaded the TimerEvent shape.
    public DataShapeDefinition getEventDataShape() {
        return this._timerEventDatashape;
    }

    @Override
    public void preprocessSetPropertyVTQ(ThingProperty property, VTQ newValue, boolean withUpdate) throws Exception {
        String propertyName = property.getPropertyDefinition().getName();
        // The timer is only started or stopped while the thing is ON. In any other state this hook
        // does nothing, and processStartNotification reads Enabled again when the start is
        // notified.
        if (propertyName.equalsIgnoreCase(PROPERTY_ENABLED) && getState() == ThingState.ON) {
            Boolean value = ((BooleanPrimitive) newValue.getValue()).getValue();
            if (value) {
                this.startTimer();
            } else {
                this.stopTimer();
            }

            entityEventProcessor.addEntityEventToCache(Collections.singletonList(getName()));
        }
    }

    @Override
    protected void startThing(ContextType contextType) throws Exception {
        if (TimerThing._logger.isDebugEnabled()) {
            TimerThing._logger.debug("Starting timer thing {}", this.getName());
        }
        // updateRate is a NUMBER field, read as a Double and truncated to whole milliseconds, so
        // 1500.9 becomes 1500. A null value keeps the 60000 default.
        Double updateRate = (Double) this.getConfigurationData().getValue("Settings", "updateRate");
        this.updateInterval = TimerThing.DEFAULT_TIMER_RATE;
        if (updateRate != null) {
            this.updateInterval = updateRate.longValue();
        }

        // The TimerEvent shape is looked up on every start and cached for
        // createAndDispatchBrilabexEvent.
        this._timerEventDatashape = DataShapeManager.getInstance().getEntityDirect(TIMER_EVENT_DATASHAPE).getDataShape();
    }

    @Override
    protected void preProcessConfigurationTable(String tableName, InfoTable configurationTable) throws Exception {
        super.preProcessConfigurationTable(tableName, configurationTable);
        // After the base processing, the incoming table's runAsUser is checked against the entity
        // type reported for this thing.
        RunAsUserUtilities.isNewRunAsUserValid(RunAsUserUtilities.getRunAsUserEntityType(this), this, tableName, configurationTable);
    }

    @Override
    protected void processStartNotification(ContextType contextType) {
        try {
            ThingProperty thingProperty = this.internalGetProperty(PROPERTY_ENABLED);
            // The timer follows the current Enabled value, and a null value is treated as
            // disabled.
            Boolean enabled = ((BooleanPrimitive) thingProperty.getValue()).getValue();
            if (enabled == null) {
                enabled = false;
            }
            if (enabled) {
                this.startTimer();
            } else {
                this.stopTimer();
            }

        } catch (Exception eStart) {
            // Walks the cause chain to its root for the log message, stopping where a throwable is
            // its own cause so the loop cannot run forever. The full exception is still passed as
            // the last argument, and nothing is rethrown.
            Throwable throwable = eStart;
            while (throwable.getCause() != null && throwable.getCause() != throwable) {
                throwable = throwable.getCause();
            }

            TimerThing._logger.error("Error Processing Start Notification in [{}] : {}", this.getName(), throwable.getMessage(), eStart);
        }
    }

    @Override
    public void postStartNotification(boolean queue) {
        // Checks that the run-as user is enabled before the base notification. A failed check
        // surfaces as a RuntimeException, so the base call is skipped.
        this.validateRunAsUser();
        super.postStartNotification(queue);
    }

    protected void startTimer() {
        if (TimerThing._logger.isDebugEnabled()) {
            TimerThing._logger.debug("Starting ACTUAL TIMER in timer thing {}", this.getName());
        }
        // Cancelling first keeps at most one Timer per thing, so repeated starts never double the
        // tick rate. Because this happens before validateRunAsUser, a failed check leaves the
        // timer stopped.
        this.stopTimer();

        // Check the run-as user again before scheduling
        this.validateRunAsUser();

        DateTime dt = new DateTime();
        // The true argument makes the timer thread a daemon thread, so it does not keep the JVM
        // alive.
        this._timer = new Timer(true);
        // The first run is delayed by the current second of the minute, taken as milliseconds (for
        // example, 42 ms at hh:mm:42). After that it repeats at a fixed rate every updateInterval
        // milliseconds.
        this._timer.scheduleAtFixedRate(new TimerEventHandler(), dt.getSecondOfMinute(), this.updateInterval);
    }

    protected void stopTimer() {
        if (TimerThing._logger.isDebugEnabled()) {
            TimerThing._logger.debug("Stopping ACTUAL TIMER in timer thing {}", this.getName());
        }

        if (this._timer != null) {
            // Cancel discards all scheduled runs; a run already in progress is allowed to finish.
            this._timer.cancel();
            if (TimerThing._logger.isDebugEnabled()) {
                TimerThing._logger.debug("Stopped ACTUAL TIMER in timer thing {}", this.getName());
            }
            this._timer = null;
        }
    }

    @BrilabexServiceDefinition(name = "DisableTimer", description = "Disable this timer", category = "Timer")
    public void DisableTimer() throws Exception {
        // Writes false to Enabled instead of calling stopTimer directly, so the change takes the
        // same property path as any other write to Enabled.
        this.setPropertyVTQ(PROPERTY_ENABLED, new VTQ(new BooleanPrimitive(false)), true);
    }

    @BrilabexServiceDefinition(name = "EnableTimer", description = "Enable this timer", category = "Timer")
    public void EnableTimer() throws Exception {
        // Mirrors DisableTimer by writing true to Enabled rather than calling startTimer.
        this.setPropertyVTQ(PROPERTY_ENABLED, new VTQ(new BooleanPrimitive(true)), true);
    }

    @Override
    protected void stopThing(ContextType contextType) throws Exception {
        if (TimerThing._logger.isDebugEnabled()) {
            TimerThing._logger.debug("Stopping timer thing {}", this.getName());
        }
        // Only the schedule is cancelled and Enabled is left as it is, so processStartNotification
        // can restart the timer on the next start.
        this.stopTimer();

        if (TimerThing._logger.isDebugEnabled()) {
            TimerThing._logger.debug("Done Stopping timer thing {}", this.getName());
        }
    }



    // Runs on the Timer's own thread, once per period.
    class TimerEventHandler extends TimerTask {
        @Override
        public void run() {

            // In a cluster only the singleton server fires timer events
            if (BrilaBexServer.getInstance().isClusteredMode() && !BrilaBexServer.getInstance().isSingletonServer()) {
                // Non-singleton members of a cluster return here before resolving any security
                // context.
                Thing._logger.debug("Timer Event suppressed due to this server not being the singleton server");
                return;
            }

            String thingName = TimerThing.this.getName();
            try {
                // The run-as user is read from the configuration and its security context created on demand
                SecurityContext securityContext = RunAsUserUtilities.getInitializedRunAsUserSecurityContext((String) getConfigurationData().getValue("Settings", "runAsUser"));
                // A null context skips this tick for non-legacy things. A legacy thing still
                // dispatches, with a null security context on the event.
                if (securityContext == null && !RunAsUserUtilities.isLegacyEntity(ThingManager.getInstance().getEntityDirect(thingName))) {
                    Thing._logger.warn("Unable to execute Scheduled Event - Run As User security context was null for Thing [{}]", thingName);
                    return;
                }
                TimerThing.this.createAndDispatchBrilabexEvent(securityContext, thingName);

                if (Thing._logger.isDebugEnabled())
                    Thing._logger.debug("************** DONE DISPATCHING TIMER EVENT on behalf of {} {}", this, thingName);

            } catch (Exception e) {
                // Everything is caught here because java.util.Timer cancels itself and ends its
                // thread when a task throws, which would stop all later ticks.
                Thing._logger.error("************** TIMER EVENT ERROR on behalf of {} {} : {}", this, thingName, e.getMessage());
                LogUtilities.logInstanceExceptionDetails(TimerThing.this.getName(), TimerThing.class, e);
            } finally {
                // Clears the thread-local context after every run, because the same timer thread
                // runs each tick.
                ThreadLocalContext.cleanupContext();
            }
        }
    }

    /**
     *
     * @param securityContext Run As User securityContext or original user ctx
     * @param thingName       source
     * @throws Exception if the event could not be created or dispatched
     */
    void createAndDispatchBrilabexEvent(SecurityContext securityContext, String thingName)
            throws Exception {

        try {
            BrilabexEvent event = new BrilabexEvent();
            // The trace flag is read from the timer thread's ThreadLocalContext, which the handler
            // clears after each tick.
            event.setTraceActive(ThreadLocalContext.isTraceActive());
            event.setSecurityContext(securityContext);
            event.setSource(thingName);
            event.setEventName(TimerThing.TIMER);
            InfoTable data = new InfoTable();
            // The payload uses the shape loaded in startThing and holds one row whose timestamp
            // equals the event's own event time.
            data.setDataShape(this._timerEventDatashape);
            ValueCollection values = new ValueCollection();
            values.put("timestamp", new DatetimePrimitive(event.getEventTime()));
            data.addRow(values);
            event.setEventData(data);
            if (TimerThing._logger.isDebugEnabled())
                TimerThing._logger.debug("************** DISPATCHING TIMER EVENT on behalf of {} {}", this, thingName);
            TimerThing.this.dispatchBackgroundEvent(event);
        } catch (Exception eExecute) {
            // Any failure is rethrown wrapped with the thing name in the message, and
            // TimerEventHandler logs it.
            throw new Exception("Timer Event Failure : " + thingName, eExecute);
        }
    }

    @Override
    public EntityReferenceTypeMap getDependencies() {
        // Adds the run-as user to the dependencies reported by the base class.
        return RunAsUserUtilities.addRunAsUserDependencies(this, super.getDependencies());
    }

    private void validateRunAsUser() {
        String runAsUser = (String) getConfigurationData().getValue("Settings", "runAsUser");
        try {
            // Null or empty names are skipped here, since initializeThing already rejects blank
            // ones for non-legacy things. The checked AuthenticatorException is wrapped unchecked,
            // so startTimer and postStartNotification can propagate it without a throws clause.
            if (!StringUtilities.isNullOrEmpty(runAsUser)) {
                RunAsUserUtilities.isUserEnabled(runAsUser);
            }
        } catch (AuthenticatorException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void applyLifeCycleEvent() {
        // Reads the cached Enabled value rather than the live property. A missing cache entry or a
        // null value logs an error and leaves the timer as it is.
        VTQ cachedVTQ = getPropertyValueInCache(internalGetProperty(PROPERTY_ENABLED).getPropertyDefinition(), null);
        Boolean enabled = false;
        if (cachedVTQ == null) {
            _logger.error("Unable to apply lifecycle event for timer {} as timer state not found in cache", getName());
            return;
        }

        enabled = ((BooleanPrimitive) cachedVTQ.getValue()).getValue();

        if (enabled == null) {
            _logger.error("Unable to apply lifecycle event for timer {} as timer state not found in cache", getName());
            return;
        }

        if (enabled) {
            startTimer();
        } else {
            stopTimer();
        }
    }

    @Override
    public void scanDependencies(EntityDependencyContext entityDependencyContext) throws Exception {
        super.scanDependencies(entityDependencyContext);
        // Adds timer-specific dependencies through EntityDependencyHelper after the base scan.
        EntityDependencyHelper.scanTimerThing(this, entityDependencyContext);
    }
}
