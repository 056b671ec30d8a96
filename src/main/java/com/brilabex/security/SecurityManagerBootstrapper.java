package com.brilabex.security;

import com.brilabex.platform.security.keystore.BrilabexKeyStore;
import com.brilabex.system.configuration.PlatformSettings;

/**
 * Makes the platform's SecurityManager on first use: its keystore is keystore.jks under the
 * storage root, with the password file in the platform settings folder
 * (BRILABEX_PLATFORM_SETTINGS, /BrilabexPlatform by default), and what is missing of both is
 * created then.
 */
public final class SecurityManagerBootstrapper {

    /**
     * volatile is what makes the double-checked locking below work: threads that skip the lock
     * still see a fully built manager.
     */
    private static volatile SecurityManager _instance = null;

    private SecurityManagerBootstrapper() {
    }

    public static SecurityManager getInstance() throws Exception {
        SecurityManager instance = _instance;
        if (instance == null) {
            synchronized (SecurityManagerBootstrapper.class) {
                instance = _instance;
                if (instance == null) {
                    BrilabexKeyStore keyStore = new BrilabexKeyStore();
                    keyStore.setBrilabexPlatformRoot(PlatformSettings.getConfigurationLocation());
                    keyStore.setBrilabexStorageRoot(PlatformSettings.readStorageRoot());
                    instance = new SecurityManager(new SecurityManager.SecretProvider(keyStore));
                    instance.getSecretProvider().initialize();
                    // Published only after initialize succeeds. If it throws, _instance stays null
                    // and the next call tries again.
                    _instance = instance;
                }
            }
        }
        return instance;
    }
}
