/*
 * Holds the mutable settings a client uses to connect: server URI, security claims, pipe and
 * thread-pool sizes, timeouts, proxy credentials, feature switches and named virtual directories.
 * The constructor fills every field except name and type from the nested Defaults constants.
 * Setters store values as given, with no range checks. ClientConfiguratorFactory fills the same
 * fields from JSON keyed by the Fields constants. The app key and the claims are coupled, so the
 * order of setAppKey and setSecurityClaims calls decides which claims remain. copyConfiguration
 * builds a new instance through the getters and setters.
 */
package com.brilabex.communications.client;

import com.brilabex.communications.common.ObjectToString;
import com.brilabex.communications.common.SecurityClaims;

import java.net.URI;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Represents the initialization properties of a Thing. Surfaces configurable
 * properties of a Thing such as the number of threads in the thread pool, the
 * number of pipes to use when connecting to BrilaBex, the BrilaBex URI, and
 * more.
 */
public final class ClientConfigurator {
  /**
   * Claims sent to identify the client; setAppKey swaps in a new object, so the instance held here
   * changes whenever the app key is set.
   */
  private SecurityClaims _claims;
  private String _uri;
  private boolean _ignoreSSLErrors;
  private int _pipeCount;
  private int _connectTimeout;
  private int _minThreads;
  private int _maxThreads;
  private int _threadTimeout;
  private int _reconnectInterval;
  private int _idlePingRate;
  private int _pingTimeout;
  private int _queueSize;
  /**
   * Largest websocket message, in bytes, that the default connection factory accepts.
   */
  private int _maxMessageSize;
  /**
   * Name and type are the only fields the constructor leaves null; they stay null until setName or
   * setType, or the factory's initialize, assigns them.
   */
  private String _name = null;
  private String _type = null;
  private String _appKey;
  private String _proxyHost;
  private int _proxyPort;
  private String _proxyUser;
  private String _proxyPass;
  /**
   * Insertion-ordered map from a directory name to a filesystem path. The constructor gives it an
   * empty map, but setVirtualDirectories installs the caller's map itself, so later
   * addVirtualDirectory calls write into that map.
   */
  private Map<String, Path> _virtualDirs = null;
  private boolean _tunnelsEnabled;
  private boolean _contentLoaderEnabled;
  private boolean _fileTransferEnabled;

  /**
   * String values stored into the type field; the three setAs methods pick SDK, ConnectionServer
   * and BrilabexServer, and EMS can be set only through setType.
   */
  public static class ClientTypes {
    public static final String EMS = "EMSGateway", SDK = "SDKGateway", ConnectionServer = "ConnectionServer", BrilabexServer = "BrilabexServer";
  }

  /**
   * JSON keys the factory reads from the first row of a configuration table; the four proxy_ keys
   * sit inside the nested object under Proxy rather than at the top level. No key exists for the
   * max message size, so configuration never sets it.
   */
  public static interface Fields {
    public static final String Name = "name";
    public static final String Uri = "uri";
    public static final String Type = "type";
    public static final String AppKey = "appKey";
    public static final String PipeCount = "pipeCount";
    public static final String MinPoolSize = "minPoolSize";
    public static final String MaxPoolSize = "maxPoolSize";
    public static final String ThreadTimeout = "threadTimeout";
    public static final String ConnectTimeout = "connectTimeout";
    public static final String PingRate = "pingRate";
    public static final String PingTimeout = "pingTimeout";
    public static final String QueueSize = "queueSize";
    public static final String ReconnectInterval = "reconnectInterval";
    public static final String IgnoreSSLErrors = "ignoreSSLErrors";
    public static final String Proxy = "proxy";
    public static final String ProxyHost = "proxy_host";
    public static final String ProxyPort = "proxy_port";
    public static final String ProxyUser = "proxy_user";
    public static final String ProxyPass = "proxy_pass";
    public static final String TunnelsEnabled = "tunnelsEnabled";
    public static final String ContentLoaderEnabled = "contentLoaderEnabled";
    public static final String FileTransferEnabled = "fileTransferEnabled";
    public static final String VirtualDirs = "virtualDirectories";
  }

  /**
   * Fallback values used both by the constructor and by the factory whenever a key is missing from
   * the row.
   */
  public static interface Defaults {
    public static final String Name = "Default_Thing_Name";
    public static final String Uri = "http://localhost/Brilabex/WS";
    public static final String AppKey = "";
    public static final String Type = "";
    public static final int PipeCount = 1;
    public static final int MinPoolSize = 4;
    public static final int MaxPoolSize = 10;
    public static final int ThreadTimeout = 10000;
    public static final int ConnectTimeout = 10000;
    public static final int PingTimeout = 10000;
    public static final int PingRate = 45;
    public static final int QueueSize = 1000;
    public static final int ReconnectInterval = 60;
    public static final boolean IgnoreSSLErrors = false;
    public static final String ProxyHost = "";
    public static final int ProxyPort = 3128;
    public static final String ProxyUser = "";
    public static final String ProxyPass = "";
    /**
     * JSON text that the factory parses into the fallback proxy object; it has no proxy_host key,
     * so a configuration without a proxy entry leaves the proxy fields unchanged.
     */
    public static final String ProxyConfig = "{}";
    public static final boolean FileTransferEnabled = false;
    public static final boolean TunnelsEnabled = false;
    public static final boolean ContentLoaderEnabled = false;
    public static final String VirtualDirs = "{}";
    public static final int MaxMessageSize = 8192;
  }

  /**
   * Assigns every default before any caller can change it. _claims is first set to an empty
   * SecurityClaims, then setAppKey replaces it with one holding the default app key claim, so that
   * first object never survives construction.
   */
  public ClientConfigurator() {
    _uri = Defaults.Uri;
    _ignoreSSLErrors = Defaults.IgnoreSSLErrors;
    _pipeCount = Defaults.PipeCount;
    _claims = new SecurityClaims();
    _idlePingRate = Defaults.PingRate;
    _pingTimeout = Defaults.PingTimeout;
    _connectTimeout = Defaults.ConnectTimeout;
    _reconnectInterval = Defaults.ReconnectInterval;
    _minThreads = Defaults.MinPoolSize;
    _maxThreads = Defaults.MaxPoolSize;
    _threadTimeout = Defaults.ThreadTimeout;
    _queueSize = Defaults.QueueSize;
    _maxMessageSize = Defaults.MaxMessageSize;
    setAppKey(Defaults.AppKey);
    _proxyHost = Defaults.ProxyHost;
    _proxyPort = Defaults.ProxyPort;

    _proxyUser = Defaults.ProxyUser;
    _proxyPass = Defaults.ProxyPass;
    _virtualDirs = new LinkedHashMap<String, Path>();
    _tunnelsEnabled = Defaults.TunnelsEnabled;
    _contentLoaderEnabled = Defaults.ContentLoaderEnabled;
    _fileTransferEnabled = Defaults.FileTransferEnabled;
  }

  public int getPingTimeout() {
    return _pingTimeout;
  }

  public void setPingTimeout(int pingTimeout) {
    _pingTimeout = pingTimeout;
  }

  public String getProxyHost() {
    return _proxyHost;
  }

  public void setProxyHost(String proxyHost) {
    _proxyHost = proxyHost;
  }

  public int getProxyPort() {
    return _proxyPort;
  }

  public void setProxyPort(int proxyPort) {
    _proxyPort = proxyPort;
  }

  public String getProxyUser() {
    return _proxyUser;
  }

  public void setProxyUser(String proxyUser) {
    _proxyUser = proxyUser;
  }

  public String getProxyPass() {
    return _proxyPass;
  }

  public void setProxyPass(String proxyPass) {
    _proxyPass = proxyPass;
  }

  public SecurityClaims getSecurityClaims() {
    return _claims;
  }

  /**
   * Parses the stored string on every call, so a malformed URI is reported here as a checked
   * exception rather than when setUri stores it.
   */
  public URI toUri() throws Exception {
    return new URI(getUri());
  }

  public String getUri() {
    return _uri;
  }

  public boolean ignoreSSLErrors() {
    return _ignoreSSLErrors;
  }

  public int getPipeCount() {
    return _pipeCount;
  }

  public int getIdlePingRate() {
    return _idlePingRate;
  }

  public int getMinThreads() {
    return _minThreads;
  }

  public int getMaxThreads() {
    return _maxThreads;
  }

  public int getThreadTimeout() {
    return _threadTimeout;
  }

  /**
   * Returns a boxed Integer although the field is an int, so the result is never null.
   */
  public Integer getConnectTimeout() {
    return _connectTimeout;
  }

  public int getReconnectInterval() {
    return _reconnectInterval;
  }

  public int getQueueSize() {
    return _queueSize;
  }

  public int getMaxMessageSize() {
    return _maxMessageSize;
  }

  public String getName() {
    return _name;
  }

  public String getType() {
    return _type;
  }

  public Map<String, Path> getVirtualDirectories() {
    return _virtualDirs;
  }

  /**
   * Package-private so the factory and copyConfiguration can install a whole map; the map is
   * stored by reference, not copied.
   */
  void setVirtualDirectories(Map<String, Path> virtualDirectories) {
    _virtualDirs = virtualDirectories;
  }

  public boolean isTunnelsEnabled() {
    return _tunnelsEnabled;
  }

  public boolean isContentLoaderEnabled() {
    return _contentLoaderEnabled;
  }

  public void ignoreSSLErrors(boolean value) {
    _ignoreSSLErrors = value;
  }

  public void setSecurityClaims(SecurityClaims value) {
    _claims = value;
  }

  public void setUri(String uri) {
    _uri = uri;
  }

  public void setPipeCount(int count) {
    _pipeCount = count;
  }

  public void setIdlePingRate(int value) {
    this._idlePingRate = value;
  }

  public void setMinThreads(int minThreads) {
    _minThreads = minThreads;
  }

  public void setMaxThreads(int maxThreads) {
    _maxThreads = maxThreads;
  }

  public void setThreadTimeout(int threadTimeout) {
    _threadTimeout = threadTimeout;
  }

  public void setConnectTimeout(int connectTimeout) {
    _connectTimeout = connectTimeout;
  }

  public void setReconnectInterval(int reconnectInterval) {
    _reconnectInterval = reconnectInterval;
  }

  public void setQueueSize(int queueSize) {
    _queueSize = queueSize;
  }

  public void setMaxMessageSize(int maxMessageSize) {
    _maxMessageSize = maxMessageSize;
  }

  public void setName(String value) {
    _name = value;
  }

  public void setType(String value) {
    _type = value;
  }

  public void setAsSDKType() {
    setType(ClientTypes.SDK);
  }

  public void setAsConnectionServerType() {
    setType(ClientTypes.ConnectionServer);
  }

  public void setAsBrilabexServerType() {
    setType(ClientTypes.BrilabexServer);
  }

  /**
   * Writes into whatever map is current; a duplicate name replaces the earlier path.
   */
  public void addVirtualDirectory(String name, Path path) {
    _virtualDirs.put(name, path);
  }

  public void tunnelsEnabled(boolean enabled) {
    _tunnelsEnabled = enabled;
  }

  public void contentLoaderEnabled(boolean enabled) {
    _contentLoaderEnabled = enabled;
  }

  @Override
  public String toString() {
    // Lists each field by name for logging; the proxy password is the only field left out.
    ObjectToString buf = new ObjectToString(this);
    buf.append("_claims", _claims).append("_uri", _uri).append("_ignoreSSLErrors", _ignoreSSLErrors).append("_pipeCount", _pipeCount)
            .append("_connectTimeout", _connectTimeout).append("_minThreads", _minThreads).append("_maxThreads", _maxThreads)
            .append("_threadTimeout", _threadTimeout).append("_reconnectInterval", _reconnectInterval)
            .append("_idlePingRate", _idlePingRate).append("_pingTimeout", _pingTimeout).append("_queueSize", _queueSize).append("_maxMessageSize", _maxMessageSize)
            .append("_name", _name).append("_type", _type).append("appKey", _appKey).append("proxyHost", _proxyHost)
            .append("proxyPort", _proxyPort).append("proxyUser", _proxyUser)
            .append("_virtualDirs", _virtualDirs).append("_tunnelsEnabled", _tunnelsEnabled)
            .append("_contentLoaderEnabled", _contentLoaderEnabled).append("_fileTransferEnabled", _fileTransferEnabled);
    return buf.toString();
  }

  /**
   * The SecurityClaims object and the virtual directory map are handed over by reference, so the
   * copy and the source share them, and adding a claim or a directory on one shows on the other.
   * _appKey itself is not copied, so the copy keeps the default in that field and in toString,
   * while its claims come from the source.
   */
  public ClientConfigurator copyConfiguration() {
    ClientConfigurator config = new ClientConfigurator();
    config.setUri(this.getUri());
    config.setName(this.getName());
    config.setType(this.getType());
    config.setMinThreads(this.getMinThreads());
    config.setMaxThreads(this.getMaxThreads());
    config.setPipeCount(this.getPipeCount());
    config.setThreadTimeout(this.getThreadTimeout());
    config.setConnectTimeout(this.getConnectTimeout());
    config.setIdlePingRate(this.getIdlePingRate());
    config.setPingTimeout(this.getPingTimeout());
    config.setReconnectInterval(this.getReconnectInterval());
    config.setQueueSize(this.getQueueSize());
    config.setMaxMessageSize(this.getMaxMessageSize());
    config.setSecurityClaims(this.getSecurityClaims());
    config.ignoreSSLErrors(this.ignoreSSLErrors());
    config.setProxyHost(this.getProxyHost());
    config.setProxyPort(this.getProxyPort());
    config.setProxyUser(this.getProxyUser());
    config.setProxyPass(this.getProxyPass());
    config.tunnelsEnabled(this.isTunnelsEnabled());
    config.fileTransferEnabled(this.isFileTransferEnabled());
    config.contentLoaderEnabled(this.isContentLoaderEnabled());
    config.setVirtualDirectories(this.getVirtualDirectories());
    return config;
  }

  /**
   * Keeps _appKey and the claims in step by building a new claims object each time. Example: after
   * setSecurityClaims(c) and then setAppKey("k"), getSecurityClaims() returns a new object holding
   * only appKey=k, and c is no longer referenced here.
   */
  public void setAppKey(String appKey) {
    _appKey = appKey;
    SecurityClaims claims = new SecurityClaims();
    claims.addClaim("appKey", appKey);
    this.setSecurityClaims(claims);
  }

  public boolean isFileTransferEnabled() {
    return _fileTransferEnabled;
  }

  public void fileTransferEnabled(boolean fileTransferEnabled) {
    this._fileTransferEnabled = fileTransferEnabled;

  }

}
