/*
 * Registers this node's HTTP and HTTPS endpoints with a ZooKeeper-backed discovery landscape when
 * clustered mode is enabled, and lists the nodes registered there. Service names, ports and
 * addresses come from environment variables with defaults. The ports are read once when the class
 * loads, and an endpoint is registered or queried only when its port is set. registerApplication
 * initializes LandscapeFactory, so lookups find nothing until it has run; deregisterApplication
 * removes the local registrations and shuts the landscape down. Each registration carries the
 * platform id as a tag, which getPlatformIds collects.
 */
package com.brilabex.system;

import com.brilabex.discovery.LandscapeFactory;
import com.brilabex.discovery.api.ServiceDefinition;
import com.brilabex.discovery.api.ServiceDiscoveryException;
import com.brilabex.discovery.util.AddressResolver;
import com.brilabex.logging.LogUtilities;
import com.brilabex.system.clustering.ZookeeperHelper;
import com.brilabex.system.configuration.PlatformSettings;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Provides service discovery and registration.
 */
public class ServiceDiscovery {
    
    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(ServiceDiscovery.class);
    private static final String DEFAULT_HTTP_SERVICE_NAME = "brilabex-http";
    private static final String HTTP_SERVICE_NAME_ENV_VAR = "HTTP_SERVICE_NAME";
    private static final String HTTP_PORT_ENV_VAR = "HTTP_PORT";
    private static final String HTTP_ADDRESS_ENV_VAR = "HTTP_ADDRESS";
    private static final String DEFAULT_HTTPS_SERVICE_NAME = "brilabex-https";
    private static final String HTTPS_SERVICE_NAME_ENV_VAR = "HTTPS_SERVICE_NAME";
    private static final String HTTPS_PORT_ENV_VAR = "HTTPS_PORT";
    private static final String HTTPS_ADDRESS_ENV_VAR = "HTTPS_ADDRESS";
    private static final String PLATFORM_ID_TAG_NAME = "PLATFORM_ID";
    
    /**
     * These values are read once, when the class loads, so later changes to the environment are
     * not seen. An empty value counts the same as an unset one.
     */
    private static String httpServiceName = getEnvironmentVariable(HTTP_SERVICE_NAME_ENV_VAR, DEFAULT_HTTP_SERVICE_NAME);
    private static String httpsServiceName = getEnvironmentVariable(HTTPS_SERVICE_NAME_ENV_VAR, DEFAULT_HTTPS_SERVICE_NAME);
    /**
     * An unset, empty or non-numeric port becomes null, which turns that endpoint off. For
     * example, HTTP_PORT=8080 gives 8080, while HTTP_PORT=80a logs an error and gives null.
     */
    private static Integer httpPort = getPort(getEnvironmentVariable(HTTP_PORT_ENV_VAR, null));
    private static Integer httpsPort = getPort(getEnvironmentVariable(HTTPS_PORT_ENV_VAR, null));
    
    private ServiceDiscovery() {}
    
    /**
     * Register the application
     *
     * @throws Exception on error
     */
    public static void registerApplication() throws Exception {
        // In non-clustered mode nothing is registered and no error is raised.
        if (!PlatformSettings.getInstance().isClusteredModeEnabled()) {
            return;
        }
        
        // At least one of the two ports must be set; if both are null, registration fails with a
        // ServiceDiscoveryException.
        if (httpsPort == null && httpPort == null) {
            _logger.error("No configuration found for service discovery {} or {} environment variables",
                    HTTP_PORT_ENV_VAR, HTTPS_PORT_ENV_VAR);
            
            throw new ServiceDiscoveryException("No port defined for service discovery, unable to register application");
        }
        
        _logger.info("Initializing service discovery and register service");
        
        // The landscape has to be initialized here, before the LandscapeFactory.getInstance calls
        // below.
        LandscapeFactory.initialize(buildConfig());
        
        Boolean ignoreInactiveInterfaces = PlatformSettings.getInstance().getClusteredModeSettings().getIgnoreInactiveInterfaces();
        Boolean ignoreVirtualInterfaces = PlatformSettings.getInstance().getClusteredModeSettings().getIgnoreVirtualInterfaces();
        String hostAddressFilter = PlatformSettings.getInstance().getClusteredModeSettings().getHostAddressFilter();
        
        // The detected LAN address is the default for both endpoints; HTTP_ADDRESS and
        // HTTPS_ADDRESS each override their own endpoint independently.
        InetAddress address = AddressResolver.getLocalHostLANAddress(ignoreInactiveInterfaces, ignoreVirtualInterfaces, hostAddressFilter);
        
        String httpAddress = getEnvironmentVariable(HTTP_ADDRESS_ENV_VAR, address.getHostAddress());
        String httpsAddress = getEnvironmentVariable(HTTPS_ADDRESS_ENV_VAR, address.getHostAddress());
        
        if (httpPort != null) {
            ServiceDefinition serviceDefinition = new ServiceDefinition(httpServiceName, httpAddress, httpPort);
            serviceDefinition.addTag(PLATFORM_ID_TAG_NAME, PlatformSettings.getInstance().getPlatformId());
            _logger.info("Registering {}", serviceDefinition);
            LandscapeFactory.getInstance().registerAddress(serviceDefinition);
        }
        
        if (httpsPort != null) {
            ServiceDefinition serviceDefinition = new ServiceDefinition(httpsServiceName, httpsAddress, httpsPort);
            serviceDefinition.addTag(PLATFORM_ID_TAG_NAME, PlatformSettings.getInstance().getPlatformId());
            _logger.info("Registering {}", serviceDefinition);
            LandscapeFactory.getInstance().registerAddress(serviceDefinition);
        }
    }
    
    /**
     * Deregister the application and shutdown landscape
     */
    public static void deregisterApplication() {
        // Each guard makes this a no-op when startup did not get far enough, for example when the
        // settings were never loaded or the landscape was never initialized.
        if (!PlatformSettings.isInitialized() || !PlatformSettings.getInstance().isClusteredModeEnabled() || !LandscapeFactory.isInitialized()) {
            return;
        }
        
        _logger.info("Deregister application and shutdown service discovery");
        
        // Unregistration failures are only logged, so the landscape shutdown below still runs.
        try {
            for (ServiceDefinition serviceDefinition : LandscapeFactory.getInstance().getLocalRegistrations()) {
                LandscapeFactory.getInstance().unregisterAddress(serviceDefinition);
            }
        } catch (Exception e) {
            _logger.error("Unable to deregister application", e);
        }
        
        LandscapeFactory.shutdown();
    }
    
    /**
     * Get all applications that are currently registered as a list of Service Definitions
     *
     * @return list or registered applications
     * @throws Exception when something goes wrong
     */
    public static Collection<ServiceDefinition> getRegisteredApplications() throws Exception {
        List<ServiceDefinition> list = new ArrayList<ServiceDefinition>();
        
        // Returns an empty list when the node is not clustered or the landscape is not
        // initialized.
        if (PlatformSettings.getInstance().isClusteredModeEnabled() && LandscapeFactory.isInitialized()) {
            
            if (httpPort != null) {
                list.addAll(LandscapeFactory.getInstance().getRegisteredAddresses(httpServiceName));
            }
            if (httpsPort != null) {
                list.addAll(LandscapeFactory.getInstance().getRegisteredAddresses(httpsServiceName));
            }
        }
        
        return list;
    }
    
    /**
     * Get the Platform id's for all application currently registered
     *
     * @return Set of platform id's
     * @throws Exception when something goes wrong
     */
    public static Set<String> getPlatformIds() throws Exception {
        Set<String> ids = new HashSet<String>();
        
        // If either condition fails, the set holds only this node's own id. The HTTP and HTTPS
        // registrations of one node share an id, so the set collapses them into one entry.
        if (PlatformSettings.getInstance().isClusteredModeEnabled() && LandscapeFactory.isInitialized()) {
            
            for (ServiceDefinition sd : getRegisteredApplications()) {
                Map<String, String> tags = sd.getTags();
                
                // A definition without the tag adds null to the set, because Map.get returns null
                // for a missing key.
                ids.add(tags.get(PLATFORM_ID_TAG_NAME));
            }
        } else {
            ids.add(PlatformSettings.getInstance().getPlatformId());
        }
        
        return ids;
    }
    
    /**
     * SASL is turned on whenever the ZooKeeper settings map is non-empty, and a missing path key
     * becomes an empty string. The result has the shape
     * {"discovery":{"provider":"zookeeper","basePath":"<namespace>/services",...}}, which is then
     * parsed by Typesafe Config.
     */
    private static Config buildConfig() {
        boolean saslEnabled = false;
        
        Map<String, String> zookeeperSettingCollection = PlatformSettings.getInstance().getZookeeperSettingsCollection();
        
        String krb5ConfFileLoc = null;
        String jaasFileLoc = null;
        
        if (zookeeperSettingCollection != null && !zookeeperSettingCollection.isEmpty()) {
            saslEnabled = true;
            
            jaasFileLoc = zookeeperSettingCollection.getOrDefault("JaasConfPath", "");
            krb5ConfFileLoc = zookeeperSettingCollection.getOrDefault("Krb5ConfPath", "");
        }
        
        JSONObject jsonconfig = new JSONObject();
        jsonconfig.put("provider", "zookeeper");
        jsonconfig.put("basePath", ZookeeperHelper.getInstance().getZKNamespace() + "/services");
        jsonconfig.put("connectionString", PlatformSettings.getInstance().getClusteredModeSettings().getCoordinatorHosts());
        jsonconfig.put("sasl-krb5-conf-file", Optional.ofNullable(krb5ConfFileLoc).orElse(""));
        jsonconfig.put("sasl-jaas-file", Optional.ofNullable(jaasFileLoc).orElse(""));
        jsonconfig.put("sasl-enabled", saslEnabled);
        
        JSONObject json = new JSONObject();
        json.put("discovery", jsonconfig);
        
        _logger.info(json.toString());
        
        return ConfigFactory.parseString(json.toString());
    }
    
    private static Integer getPort(String portString) {
        if (portString == null || portString.isEmpty()) {
            return null;
        }
        try {
            return Integer.parseInt(portString);
        } catch (NumberFormatException e) {
            _logger.error("Unable to parse port string " + portString, e);
            return null;
        }
    }
    
    /**
     * System.getenv returns null for an unset variable; both null and empty fall back to the
     * default.
     */
    private static String getEnvironmentVariable(String name, String defaultValue) {
        String value = System.getenv(name);
        
        if (value == null || value.isEmpty()) {
            value = defaultValue;
        }
        return value;
    }
    
}
