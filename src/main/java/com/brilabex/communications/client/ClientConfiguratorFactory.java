/*
 * Builds or refills a ClientConfigurator from JSON configuration. The from overloads and the
 * initialize overloads form two parallel chains: file name to Path to stream to JSONObject to
 * InfoTable to its first row. Both chains end in initialize(ValueCollection, config), which from
 * calls on a freshly constructed instance. That last step assigns nearly every setting, taking
 * each value from the row when present and from ClientConfigurator.Defaults otherwise. Refilling
 * an existing configurator therefore resets settings the row omits to their defaults rather than
 * keeping them.
 */
package com.brilabex.communications.client;

import com.fasterxml.jackson.databind.exc.InvalidFormatException;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.communications.client.ClientConfigurator.Defaults;
import com.brilabex.communications.client.ClientConfigurator.Fields;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/** Helpers for creating ClientConfigurations from JSON or string **/
public abstract class ClientConfiguratorFactory {
  /** Private constructor to prevent instantiation */
  private ClientConfiguratorFactory() {
  }

  /** Creates a client configuration from file path **/
  public static ClientConfigurator from(String filename) throws IOException,
          InvalidFormatException {
    Path file = FileSystems.getDefault().getPath(filename);
    return from(file);
  }

  /** Creates a client configuration from file **/
  public static ClientConfigurator from(Path file) throws IOException,
          InvalidFormatException {
    InputStream in = Files.newInputStream(file, StandardOpenOption.READ);
    return from(in);
  }

  /** Creates a client configuration from input stream **/
  public static ClientConfigurator from(InputStream in)
          throws InvalidFormatException {
    JSONObject json = JSONUtilities.readJSON(in);
    return from(json);
  }

  /** Creates a client configuration from JSON **/
  public static ClientConfigurator from(JSONObject json)
          throws InvalidFormatException {
    // The try covers both the table conversion and the rest of the chain. A field holding the
    // wrong type, which makes a cast in get throw, therefore also surfaces as
    // InvalidFormatException. Calling the InfoTable or ValueCollection overloads directly lets
    // such errors escape unwrapped.
    try {
      InfoTable it = InfoTable.fromJSON(json);
      return from(it);
    } catch (Exception e) {
      throw new InvalidFormatException(
              "JSONObject is not of the correct format", e, null);
    }
  }

  /** Creates a client configuration from info table **/
  public static ClientConfigurator from(InfoTable it) throws JSONException {
    // Only the first row is read; any further rows are ignored.
    ValueCollection vc = it.getFirstRow();
    return from(vc);
  }

  /** Creates a client configuration from value collections **/
  public static ClientConfigurator from(ValueCollection vc)
          throws JSONException {
    ClientConfigurator config = new ClientConfigurator();
    initialize(vc, config);
    return config;
  }

  public static void initialize(String filename, ClientConfigurator config)
          throws IOException, InvalidFormatException {
    Path file = FileSystems.getDefault().getPath(filename);
    initialize(file, config);
  }

  public static void initialize(Path file, ClientConfigurator config)
          throws IOException, InvalidFormatException {
    InputStream in = Files.newInputStream(file, StandardOpenOption.READ);
    initialize(in, config);
  }

  public static void initialize(InputStream in, ClientConfigurator config)
          throws InvalidFormatException {
    JSONObject json = JSONUtilities.readJSON(in);
    initialize(json, config);
  }

  public static void initialize(JSONObject json, ClientConfigurator config)
          throws InvalidFormatException {
    // Same wrapping as in from(JSONObject): conversion errors and cast failures during
    // initialization both become InvalidFormatException.
    try {
      InfoTable it = InfoTable.fromJSON(json);
      initialize(it, config);
    } catch (Exception e) {
      throw new InvalidFormatException(
              "JSONObject is not of the correct format", e, null);
    }
  }

  public static void initialize(InfoTable it, ClientConfigurator config)
          throws JSONException {
    ValueCollection vc = it.getFirstRow();
    initialize(vc, config);
  }

  static void initialize(ValueCollection vc, ClientConfigurator config)
          throws JSONException {
    // Each setting is overwritten here whether or not the row names it, and a missing key yields
    // the default, not the previous value. Example: a configurator with pipe count 4, refilled
    // from a row without pipeCount, ends up with 1.
    config.setName(get(vc, Fields.Name, Defaults.Name));
    config.setUri(get(vc, Fields.Uri, Defaults.Uri));
    config.setType(get(vc, ClientConfigurator.Fields.Type,
            ClientConfigurator.Defaults.Type));
    config.setPipeCount(get(vc, Fields.PipeCount, Defaults.PipeCount));
    config.setMinThreads(get(vc, Fields.MinPoolSize, Defaults.MinPoolSize));
    config.setMaxThreads(get(vc, Fields.MaxPoolSize, Defaults.MaxPoolSize));
    config.setThreadTimeout(get(vc, Fields.ThreadTimeout,
            Defaults.ThreadTimeout));
    config.setConnectTimeout(get(vc, Fields.ConnectTimeout,
            Defaults.ConnectTimeout));
    config.setIdlePingRate(get(vc, Fields.PingRate, Defaults.PingRate));
    config.setPingTimeout(get(vc, Fields.PingTimeout, Defaults.PingTimeout));
    config.setQueueSize(get(vc, Fields.QueueSize, Defaults.QueueSize));
    config.setReconnectInterval(get(vc, Fields.ReconnectInterval,
            Defaults.ReconnectInterval));
    config.ignoreSSLErrors(get(vc, Fields.IgnoreSSLErrors,
            Defaults.IgnoreSSLErrors));
    // Replaces the claims. Claims set on the passed configurator before initialize are dropped for
    // an object holding only the app key from the row or the default.
    config
            .setAppKey(get(vc, ClientConfigurator.Fields.AppKey,
                    ClientConfigurator.Defaults.AppKey));
    // The proxy entry is a nested JSON object; when absent, the default text parses to an object
    // with no keys.
    JSONObject proxyConfig = get(vc, ClientConfigurator.Fields.Proxy,
            new JSONObject(ClientConfigurator.Defaults.ProxyConfig));

    // Proxy settings change only when proxy_host is present; without it the configurator keeps its
    // current proxy values. With a host, proxy_port must also be present and hold an Integer,
    // because org.json's get throws JSONException for a missing key and the cast throws for any
    // other type. Likewise, proxy_pass is required once proxy_user appears.
    if (proxyConfig.has(ClientConfigurator.Fields.ProxyHost)) {
      config.setProxyHost(proxyConfig.get(ClientConfigurator.Fields.ProxyHost)
              .toString());
      config.setProxyPort((Integer) proxyConfig
              .get(ClientConfigurator.Fields.ProxyPort));
      if (proxyConfig.has(ClientConfigurator.Fields.ProxyUser)) {
        config.setProxyUser(proxyConfig.get(ClientConfigurator.Fields.ProxyUser)
                .toString());
        config.setProxyPass(proxyConfig.get(ClientConfigurator.Fields.ProxyPass)
                .toString());
      }
    }
    config.tunnelsEnabled(get(vc, ClientConfigurator.Fields.TunnelsEnabled,
            ClientConfigurator.Defaults.TunnelsEnabled));
    config.contentLoaderEnabled(get(vc,
            ClientConfigurator.Fields.ContentLoaderEnabled,
            ClientConfigurator.Defaults.ContentLoaderEnabled));

    config.fileTransferEnabled(get(vc, ClientConfigurator.Fields.FileTransferEnabled,
            ClientConfigurator.Defaults.FileTransferEnabled));

    JSONObject vdirObject = get(vc,
            ClientConfigurator.Fields.VirtualDirs,
            new JSONObject(ClientConfigurator.Defaults.VirtualDirs));
    // A new map is built on each call and installed at the end, replacing any directories added
    // earlier. Each value is read with getString and passed to Paths.get, so relative paths stay
    // relative.
    LinkedHashMap<String, Path> vdirs = new LinkedHashMap<String, Path>();
    if (vdirObject.length() > 0) {
      Iterator<String> iter = vdirObject.keys();
      while (iter.hasNext()) {
        String dirName = iter.next();
        Path dirPath = Paths.get(vdirObject.getString(dirName));
        vdirs.put(dirName, dirPath);
      }
    }
    config.setVirtualDirectories(vdirs);
  }

  /** Gets a field value or a default value if it is null **/
  private static Boolean get(ValueCollection src, String field,
          boolean defaultValue) {
    // The cast throws ClassCastException when the field holds another type; only a null from
    // getValue selects the default.
    Boolean bool = (Boolean) src.getValue(field);
    return bool == null ? defaultValue : bool;
  }

  /** Gets a field value or a default value if it is null **/
  private static Integer get(ValueCollection src, String field, int defaultValue) {
    // A number stored as any type other than Integer, such as Long or Double, fails the cast
    // instead of being converted.
    Integer num = (Integer) src.getValue(field);
    return num == null ? defaultValue : num;
  }

  /** Gets a field value or a default value if it is null **/
  private static String get(ValueCollection src, String field,
          String defaultValue) {
    String value = (String) src.getValue(field);
    return value == null ? defaultValue : value;
  }

  /** Gets a field value or a default value if it is null **/
  private static JSONObject get(ValueCollection src, String field, JSONObject defaultValue) {
    // Used for the proxy and virtualDirectories entries; callers build a new default object on
    // each call and pass it in.
    JSONObject object = (JSONObject) src.getValue(field);
    return object == null ? defaultValue : object;
  }
}
