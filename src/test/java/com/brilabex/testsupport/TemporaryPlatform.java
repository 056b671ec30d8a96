package com.brilabex.testsupport;

import com.brilabex.cache.CacheProviderBootstrapper;
import com.brilabex.security.SecurityManagerBootstrapper;
import com.brilabex.system.configuration.IConfigurationSettings;
import com.brilabex.system.configuration.PlatformSettings;

import com.typesafe.config.ConfigFactory;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.json.JSONObject;

/**
 * What the server sets up before its parts run, for tests in one JVM: the platform settings
 * folder and the storage folder (keystore, licence files) in a temporary folder instead of
 * /BrilabexPlatform and /BrilabexStorage, and the shared cache (an in-JVM Ignite node) that every
 * entity uses. Done once; later calls return the same folders.
 */
public final class TemporaryPlatform {

	/**
	 * Both folders are set last in start, so a null value means setup has not finished and will
	 * run again.
	 */
	private static File platformFolder;
	private static File storageFolder;

	private TemporaryPlatform() {
	}

	public static synchronized File platformFolder() throws Exception {
		start();
		return platformFolder;
	}

	public static synchronized File storageFolder() throws Exception {
		start();
		return storageFolder;
	}

	public static synchronized void start() throws Exception {
		if (platformFolder != null) {
			return;
		}
		File root = Files.createTempDirectory("brilabex-test").toFile();
		// deleteOnExit removes the folder only if it is empty when the JVM ends.
		root.deleteOnExit();
		File platform = new File(root, "platform");
		File storage = new File(root, "storage");
		// Only the platform folder is created here; the storage folder is only named in the
		// settings.
		platform.mkdirs();
		// the Settings table of platform-settings.json, holding only the storage folder
		String settings = new JSONObject().put("PlatformSettingsConfig", new JSONObject()
				.put("name", "Settings")
				.put("dataShape", new JSONObject().put("fieldDefinitions", new JSONObject()
						.put("Storage", new JSONObject().put("name", "Storage").put("baseType", "STRING"))))
				.put("rows", new org.json.JSONArray().put(new JSONObject().put("Storage", storage.getPath()))))
				.toString();
		IConfigurationSettings file = new IConfigurationSettings() {
			@Override
			public String load() {
				return settings;
			}

			@Override
			public boolean exists() {
				return true;
			}

			@Override
			public String getConfigurationLocation() {
				return platform.getPath();
			}

			@Override
			public String getConfigurationResource() {
				return new File(platform, "platform-settings.json").getPath();
			}
		};
		// the settings file is fixed to the environment variable, which a test cannot set
		setStatic(PlatformSettings.class, "_brilabexPlatform", file);
		// Cleared after the settings file is replaced, so settings built from now on come from
		// that file.
		setStatic(PlatformSettings.class, "_INSTANCE", null);
		// the licence code reads the folder from the variable or this property
		System.setProperty(PlatformSettings.ENV_VAR, platform.getPath());
		Field keystoreOwner = SecurityManagerBootstrapper.class.getDeclaredField("_instance");
		keystoreOwner.setAccessible(true);
		// Throws if SecurityManagerBootstrapper already holds an instance, because that keystore
		// was opened from the settings in place before this method.
		if (keystoreOwner.get(null) != null) {
			throw new IllegalStateException("The keystore was opened before the temporary platform was set up");
		}
		// the cache node's work folder, else ./ignite
		System.setProperty("IGNITE_HOME", root.getPath());
		// Started only after IGNITE_HOME is set, with an empty configuration.
		CacheProviderBootstrapper.init(ConfigFactory.empty());
		// The folders are published only after every step has succeeded.
		platformFolder = platform;
		storageFolder = storage;
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
