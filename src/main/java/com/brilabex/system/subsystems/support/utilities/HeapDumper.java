package com.brilabex.system.subsystems.support.utilities;

import com.sun.management.HotSpotDiagnosticMXBean;

import java.io.IOException;
import java.lang.management.ManagementFactory;

/**
 * Writes a heap dump (hprof) of this JVM through the HotSpot diagnostic MBean. JVMs without that
 * MBean cannot dump and throw.
 */
public final class HeapDumper {
    private HeapDumper() {
    }

    /**
     * Dumps only live objects. The file must not exist yet.
     */
    public static void dumpHeap(String filePath) throws IOException {
        HotSpotDiagnosticMXBean bean = ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class);
        // A missing bean becomes an unchecked UnsupportedOperationException rather than the
        // declared IOException, so callers that catch only IOException will not see it.
        if (bean == null) {
            throw new UnsupportedOperationException("This JVM offers no HotSpot diagnostic MBean for heap dumps");
        }
        bean.dumpHeap(filePath, true);
    }
}
