package com.brilabex.instrumentation;

import com.brilabex.logging.LogUtilities;
import com.brilabex.platform.common.VersionInfo;
import com.brilabex.system.BrilaBexServer;
import com.brilabex.system.managers.UserManager;
import com.brilabex.system.subsystems.eventprocessing.EventProcessingSubsystem;

import java.util.ArrayList;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.slf4j.Logger;

/**
 * Implementation of <code>BrilaBexServerInstrumentationMBean</code>.
 */
public final class BrilaBexServerInstrumentation implements BrilaBexServerInstrumentationMBean {
    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(BrilaBexServer.class);
    /**
     * Static, so it stays 0 until an instance is built, and each new instance resets it.
     */
    private static long _startTime = 0;

    /**
     * class constructor
     */
    BrilaBexServerInstrumentation() {
        // register the MBean with the MBeanServer
        final MBeanServer server = this.getServer();
        ObjectName name = null;

        // A failed registration is logged and swallowed; the start time is still recorded below.
        try {
            name = new ObjectName(
                    "com.brilabex.instrumentation.BrilaBexServerInstrumentation:type=BrilaBexServer");
            server.registerMBean(this,name);
        }
        catch (Exception e) {
            _logger.warn("Unable to initialize BrilaBex JMX Bean: " + e.getMessage());
            if (e.getCause() != null) {
                _logger.warn(e.getCause().toString());
            }
        }

        _startTime = System.currentTimeMillis();
    }

    /**
     * Allows get the actual number of events in queue
     *
     * @return the number of events in queue
     */
    @Override
    public int getEventQueueSize() {
        return EventProcessingSubsystem.getSubsystemInstance().getEventRouter().getQueueSize();
    }

    /**
     * @return number of bytes allocated by Java and in use by BrilaBex
     */
    @Override
    public long getMemoryInUse() {
        // Heap in use is reserved minus free, e.g. 512 MB total and 200 MB free gives 312 MB.
        return Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
    }

    /**
     * @return total number of bytes allocated by Java
     */
    @Override
    public long getTotalMemoryAllocated() {
        return Runtime.getRuntime().totalMemory();
    }

    /**
     * @return system start time (i.e. start of instance of BrilaBexServer)
     */
    @Override
    public long getSystemStartTime() {
        return BrilaBexServerInstrumentation._startTime;
    }

    /**
     * @return number of milliseconds since last restart
     */
    @Override
    public long getSystemRunTimeSinceLastRestart() {
        // Before any instance exists, _startTime is 0, so this returns the current epoch
        // milliseconds.
        return System.currentTimeMillis() - BrilaBexServerInstrumentation._startTime;
    }

    /**
     * @return software version installed
     */
    @Override
    public String getSoftwareVersion() {
        return VersionInfo.toString(true);
    }

    /**
     * @return system repository schema version
     */
    @Override
    public String getSchemaVersion() {
        // The reported value is fixed in code, not read from the repository.
        return Integer.toString(1130);
    }

    /**
     * @return the number of users managed by the UserManager (minus the system
     *         entities).
     */
    @Override
    public int getNamedUserCount() {
        // Three entries are subtracted to exclude the system entities, per the doc above.
        return UserManager.getInstance().getEntityCollection().size() - 3;
    }

    /*
     * Get MBeanServer instance
     */
    private MBeanServer getServer() {
        MBeanServer mbserver = null;
        // The first existing MBean server is reused, so this bean sits beside the others; a new
        // one is created only when none exists.
        final ArrayList<MBeanServer> mbservers = MBeanServerFactory.findMBeanServer(null);

        if (mbservers.size() > 0) {
            mbserver = mbservers.get(0);
        }
        if (mbserver == null) {
            mbserver = MBeanServerFactory.createMBeanServer();
        }

        return mbserver;
    }
}
