/*
 * Holds the process-wide service landscape in a volatile static field. initialize builds and
 * starts a new landscape before closing any old one. getInstance reads the field without locking
 * and fails until initialize has succeeded. shutdown closes the landscape and leaves the holder
 * empty.
 */
package com.brilabex.discovery;

import com.typesafe.config.Config;

/**
 * Holds the one service landscape of this process. initialize must run before getInstance.
 */
public final class LandscapeFactory {
    private static volatile ServiceLandscape instance = null;

    private LandscapeFactory() {
    }

    /**
     * Reads the "discovery" section of the configuration and connects the landscape. A landscape
     * that was already initialized is shut down and replaced.
     */
    public static synchronized void initialize(Config config) throws Exception {
        Config discovery = config.getConfig("discovery");
        // The provider defaults to "zookeeper" and is matched ignoring case; any other value is
        // rejected before anything connects.
        String provider = discovery.hasPath("provider") ? discovery.getString("provider") : "zookeeper";
        if (!"zookeeper".equalsIgnoreCase(provider)) {
            throw new IllegalArgumentException("Unsupported service discovery provider: " + provider);
        }
        // connectionString and basePath are required, and the config library throws if either is
        // missing. The SASL flag defaults to off and both file paths default to empty.
        ServiceLandscape landscape = new ServiceLandscape(discovery.getString("connectionString"),
                discovery.getString("basePath"),
                discovery.hasPath("sasl-enabled") && discovery.getBoolean("sasl-enabled"),
                discovery.hasPath("sasl-jaas-file") ? discovery.getString("sasl-jaas-file") : "",
                discovery.hasPath("sasl-krb5-conf-file") ? discovery.getString("sasl-krb5-conf-file") : "");
        // The new landscape starts before the old one is closed, so a failed connect leaves the
        // previous instance in use.
        landscape.start();
        shutdown();
        instance = landscape;
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    public static ServiceLandscape getInstance() {
        // A local copy means a concurrent shutdown cannot null the field between the check and the
        // return.
        ServiceLandscape landscape = instance;
        if (landscape == null) {
            throw new IllegalStateException("Service landscape has not been initialized");
        }
        return landscape;
    }

    public static synchronized void shutdown() {
        ServiceLandscape landscape = instance;
        // The field is cleared before close, so getInstance stops handing out the landscape while
        // it is closing.
        instance = null;
        if (landscape != null) {
            landscape.close();
        }
    }
}
