/*
 * Tracks anomaly monitoring for one thing, property and alert definition. The watcher state string
 * lives in a static cache shared by all instances and keyed by those three names, so the names and
 * the definition must be set before the state is read or written. Each state write is also pushed
 * to the thing through ThingManager. A buffer counts values and anomalous values over a window one
 * outbound rate long, and isBufferAverageAnomalous reports whether at least half were anomalous.
 * Rate, certainty and model name pass through to the attached watcher, and getLock returns null
 * until intializeLock has run.
 */
package com.brilabex.system.subsystems.alerts.anomalyalert;

import com.brilabex.analytics.thingwatcher.ThingWatcherState;
import com.brilabex.cache.CacheProvider;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.subsystems.alerts.data.AlertDefinition;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import javax.cache.Cache;

import org.joda.time.DateTime;

public class Anomaly 
{

    /**
     * Minimum gap in milliseconds between two true results of shouldCheckConfiguration.
     */
    private static final int HEARTBEAT_DELAY = 60 * 1000; 	/* Once every minute */

    private String thingName;
    private String propertyName;
    private ThingWatcherAbstraction thingWatcher;
    private AlertDefinition alertDefinition;
    /**
     * Two Anomaly objects with the same thing, property and alert definition names read and write
     * the same entry here.
     */
    private static Cache<ThingWatcherId,String> thingWatcherStatesCache = 
            CacheProvider.getInstance().getCache("anomaly_thingWatcherStates"); 
    /**
     * The three buffer fields stay null until initBuffer runs, and clearBuffer sets them back to
     * null.
     */
    private AtomicLong bufferExpirationTime;
    private AtomicLong anomalousValueCount;
    private AtomicLong valueCount;
    /**
     * Starts at 0, so the first shouldCheckConfiguration call returns true whenever the clock
     * reads more than 60000 ms.
     */
    private long lastConfigurationCheckPoll = 0;
    private boolean isOnThing;
    /**
     * Created fair by intializeLock; stays null otherwise.
     */
    private ReentrantLock lock;

    public enum AnomalyStatus {
        INITIALIZATION_FAILED("INITIALIZATION-FAILED"), 
        INITIALIZED("INITIALIZED"),
        DISABLED("DISABLED");


        private final String value;

        AnomalyStatus (String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    public ThingWatcherAbstraction getThingWatcher() {
        return thingWatcher;
    }

    public void setThingWatcher(ThingWatcherAbstraction thingWatcher) {
        this.thingWatcher = thingWatcher;
    }

    public AlertDefinition getAlertDefinition() {
        return alertDefinition;
    }

    public void setAlertDefinition(AlertDefinition aD) {
        this.alertDefinition= aD.clone();
    }

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public String getThingWatcherState() {
        // The key is built from alertDefinition, so that field must be set first.
        return thingWatcherStatesCache.get(new ThingWatcherId(thingName,propertyName,
                alertDefinition.getName())); 
    }

    public void setThingWatcherState(String thingWatcherState) throws Exception {
        setThingWatcherState(thingWatcherState, new DateTime());
    }

    /**
     * The cache is written before the thing is updated, so the cached state changes even if the
     * thing update then throws.
     */
    public void setThingWatcherState(String thingWatcherState, DateTime dateTime) throws Exception {
        thingWatcherStatesCache.put(new ThingWatcherId(thingName,propertyName, 
                alertDefinition.getName()), thingWatcherState);
        AnomalyMonitorState anomalystate=new AnomalyMonitorState(getThingName(),
                getPropertyName(), getAlertDefinition().getName(),  thingWatcherState, "", dateTime);
        ThingManager.getInstance().getEntityDirect(getThingName()).SetAnomalyAlertStatus(anomalystate);
    }

    /**
     * Returns 0 when no watcher is attached, and the setter below does nothing in that case.
     */
    public long getAnomalyOutboundRate() 
    {
        if (this.thingWatcher != null) {
            return this.thingWatcher.getAnomalyOutboundRate();
        } else {
            return 0; 
        }
    }

    public void setAnomalyOutboundRate(long anomalyOutboundRate) 
    {
        if (this.thingWatcher != null) {
            this.thingWatcher.setAnomalyOutboundRate(anomalyOutboundRate);
        }
    }

    public String getThingName() {
        return thingName;
    }

    public void setThingName(String thingName) {
        this.thingName = thingName;
    }

    public void setIsOnThing(boolean isOnThing) {
        this.isOnThing = isOnThing;
    }

    public boolean getIsOnThing() {
        return isOnThing;
    }

    /**
     * For example, with the last poll at 0 and the clock at 1,000,000, 940,000 > 0 gives true and
     * stores 1,000,000. A call 30 s later gives 970,000 > 1,000,000, which is false.
     */
    public boolean shouldCheckConfiguration() {
        if (System.currentTimeMillis() - (HEARTBEAT_DELAY) > lastConfigurationCheckPoll) {
            lastConfigurationCheckPoll = System.currentTimeMillis();
            return true;
        }

        return false;
    }

    /**
     * True for INITIALIZED or the watcher's CALIBRATING state, with case ignored.
     */
    public boolean isCollectingDataForTraining() {
        return getThingWatcherState().equalsIgnoreCase(AnomalyStatus.INITIALIZED.toString()) ||
                getThingWatcherState().equalsIgnoreCase(ThingWatcherState.CALIBRATING.name());

    }

    /**
     * False only when the state matches DISABLED, INITIALIZATION-FAILED or the watcher's FAILED
     * state, with case ignored.
     */
    public boolean isDataTransferEligible() 
    {
        return !getThingWatcherState().equalsIgnoreCase(AnomalyStatus.DISABLED.toString()) && 
                !getThingWatcherState().equalsIgnoreCase(AnomalyStatus.INITIALIZATION_FAILED.toString())
                && !getThingWatcherState().equalsIgnoreCase(ThingWatcherState.FAILED.name());

    }

    /**
     * The first window ends one outbound rate after now, and both counters start at zero.
     */
    protected void initBuffer() 
    {
        bufferExpirationTime = new AtomicLong(DateTime.now().getMillis() + getAnomalyOutboundRate());
        anomalousValueCount = new AtomicLong();
        valueCount = new AtomicLong();
    }

    /**
     * Extends the previous expiration rather than now, which keeps windows back to back. For
     * example, an expiration of 10,000 with a rate of 5,000 moves to 15,000. initBuffer must
     * already have run.
     */
    protected void resetBuffer() 
    {
        this.bufferExpirationTime.addAndGet(getAnomalyOutboundRate());
        this.anomalousValueCount.set(0);
        this.valueCount.set(0);
    }

    protected void clearBuffer() 
    {
        this.bufferExpirationTime = null;
        this.anomalousValueCount = null;
        this.valueCount = null;
    }

    /**
     * Creates the buffer lazily, so the first check after clearBuffer starts a fresh window.
     */
    protected boolean isBufferExpired() 
    {
        if (bufferExpirationTime == null) {
            initBuffer();
        }
        return bufferExpirationTime.get() <= DateTime.now().getMillis();
    }


    /**
     * Needs the buffer to exist, for example through an earlier isBufferExpired call.
     */
    protected void incrementAnomalyBufferCount(boolean anomalous) 
    {
        this.valueCount.incrementAndGet();
        if (anomalous) {
            this.anomalousValueCount.incrementAndGet();
        }
    }


    /**
     * A missing or empty buffer gives false. For example, 3 anomalous values of 6 give 0.5 and
     * return true, while 2 of 5 give 0.4 and return false.
     */
    public boolean isBufferAverageAnomalous() 
    {
        if (this.valueCount == null || this.anomalousValueCount == null || this.valueCount.doubleValue() == 0.0) 
        {
            return false;
        }

        return (this.anomalousValueCount.doubleValue() / this.valueCount.doubleValue() >= 0.5);
    }

    public ReentrantLock getLock() {
        return lock;
    }

    public void intializeLock() 
    {
        lock = new ReentrantLock(true);
    }

    /**
     * Certainty, model name and their setter all need an attached watcher.
     */
    public double getCertainty()
    {
        return this.thingWatcher.getCertainty(); 
    }

    public void setCertainty(double certainty) {
        this.thingWatcher.setCertainty(certainty);
    }

    public String getModelName() {
        return thingWatcher.getModelName();
    }
}
