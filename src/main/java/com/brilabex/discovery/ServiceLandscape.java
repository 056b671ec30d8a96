/*
 * Keeps service registrations as ephemeral ZooKeeper nodes through a Curator client, and mirrors
 * this process's own registrations in a local list. The constructor normalizes the base path and
 * may set JVM-wide Kerberos properties. start must connect before any other call. Registering
 * creates a node and unregistering deletes it; lookups list a service's children and parse each
 * one as JSON. close clears the local list and the client, and the client's ephemeral nodes end
 * with its session.
 */
package com.brilabex.discovery;

import com.brilabex.discovery.api.ServiceDefinition;
import com.brilabex.discovery.api.ServiceDiscoveryException;
import com.brilabex.logging.LogUtilities;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Service registry kept in ZooKeeper: each registered address is an ephemeral node
 * basePath/serviceName/id holding the definition as JSON, so it disappears with the session of
 * the node that registered it.
 */
public class ServiceLandscape {
    private static final Logger _logger = LogUtilities.getInstance().getApplicationLogger(ServiceLandscape.class);
    private static final int CONNECT_WAIT_SECONDS = 30;

    private final String basePath;
    private final CuratorFramework client;
    private final List<ServiceDefinition> localRegistrations = new CopyOnWriteArrayList<>();

    ServiceLandscape(String connectionString, String basePath, boolean saslEnabled, String jaasFile, String krb5ConfFile) {
        // One trailing slash is trimmed so paths never contain "//". For example, "/services/"
        // becomes "/services", so service "api" maps to "/services/api".
        this.basePath = basePath.endsWith("/") ? basePath.substring(0, basePath.length() - 1) : basePath;
        if (saslEnabled) {
            // The ZooKeeper client takes its SASL (Kerberos) set-up from these JVM properties.
            if (!jaasFile.isEmpty()) {
                // These are JVM-wide properties, so they also apply to any other ZooKeeper or
                // Kerberos use in the same process.
                System.setProperty("java.security.auth.login.config", jaasFile);
            }
            if (!krb5ConfFile.isEmpty()) {
                System.setProperty("java.security.krb5.conf", krb5ConfFile);
            }
        }
        // Failed operations are retried up to 3 times, with exponentially growing sleeps starting
        // at 1000 ms.
        this.client = CuratorFrameworkFactory.newClient(connectionString, new ExponentialBackoffRetry(1000, 3));
    }

    void start() throws ServiceDiscoveryException, InterruptedException {
        client.start();
        // The client waits up to 30 seconds. On timeout it is closed so it stops reconnecting in
        // the background, and the caller gets an exception.
        if (!client.blockUntilConnected(CONNECT_WAIT_SECONDS, TimeUnit.SECONDS)) {
            client.close();
            throw new ServiceDiscoveryException("Unable to connect to the service discovery coordinator within " + CONNECT_WAIT_SECONDS + " seconds");
        }
    }

    void close() {
        localRegistrations.clear();
        client.close();
    }

    private String servicePath(String serviceName) {
        return basePath + "/" + serviceName;
    }

    public void registerAddress(ServiceDefinition serviceDefinition) throws Exception {
        byte[] data = serviceDefinition.toJSON().toString().getBytes(StandardCharsets.UTF_8);
        // Missing parent nodes are created on the way. ZooKeeper rejects the create if a node
        // already exists at that path. The local list is updated only after the create succeeds.
        client.create().creatingParentContainersIfNeeded().withMode(CreateMode.EPHEMERAL)
                .forPath(servicePath(serviceDefinition.getName()) + "/" + serviceDefinition.getId(), data);
        localRegistrations.add(serviceDefinition);
    }

    public void unregisterAddress(ServiceDefinition serviceDefinition) throws Exception {
        try {
            // guaranteed() makes Curator keep retrying the delete in the background if the
            // connection fails during the call.
            client.delete().guaranteed().forPath(servicePath(serviceDefinition.getName()) + "/" + serviceDefinition.getId());
        } catch (KeeperException.NoNodeException e) {
            // already gone with an expired session
        }
        // The local entry is dropped even when the node had already disappeared.
        localRegistrations.remove(serviceDefinition);
    }

    /**
     * The definitions this process registered and has not unregistered.
     */
    public Collection<ServiceDefinition> getLocalRegistrations() {
        // The snapshot copy means callers cannot change the internal list.
        return new ArrayList<>(localRegistrations);
    }

    /**
     * Every address registered under the service name by any node. Nodes that cannot be read or
     * parsed are skipped.
     */
    public Collection<ServiceDefinition> getRegisteredAddresses(String serviceName) throws Exception {
        List<ServiceDefinition> result = new ArrayList<>();
        List<String> ids;
        try {
            ids = client.getChildren().forPath(servicePath(serviceName));
        } catch (KeeperException.NoNodeException e) {
            // A service that was never registered returns an empty result rather than an error.
            return result;
        }
        for (String id : ids) {
            try {
                // Each child is read separately, so a node listed above can be gone by the time it
                // is read.
                byte[] data = client.getData().forPath(servicePath(serviceName) + "/" + id);
                result.add(ServiceDefinition.fromJSON(new JSONObject(new String(data, StandardCharsets.UTF_8))));
            } catch (KeeperException.NoNodeException e) {
                // unregistered meanwhile
            } catch (Exception e) {
                // Other read or parse errors are logged, and the loop skips that node instead of
                // failing the whole lookup.
                _logger.warn("Unable to read service registration {} of {}: {}", id, serviceName, e.getMessage());
            }
        }
        return result;
    }
}
