/*
 * Defines the string keys of the communication configuration tables and their fields, plus
 * built-in defaults in the nested DefaultValues class. Table builders use the keys as field names
 * and use the defaults to seed rows, and modules use them to size message limits.
 */
package com.brilabex.communications.common.modules;

public final class CommunicationConfigConstants {
    /**
     * Holds the name given to the common settings table; the field keys that follow are columns of
     * that table.
     */
    public static final String CommonConfigTable = "CommonConfigTable";
    public static final String ConnectTimeout = "connectTimeout";
    public static final String IdleSessionTimeout = "idleSessionTimeout";
    public static final String IdlePingRate = "idlePingRate";
    public static final String PingTimeout = "pingTimeout";
    public static final String AuthTimeout = "authTimeout";
    public static final String RequestTimeout = "requestTimeout";
    public static final String ClientIOThreads = "clientIOThreads";
    public static final String UseOIO = "useOIO";
    public static final String IgnoreSSLErrors = "ignoreSSLErrors";
    public static final String EnableNettyServer = "enableNettyServer";
    public static final String AcceptThreads = "acceptThreads";
    public static final String WorkerThreads = "workerThreads";
    public static final String DispatcherThreads = "dispatcherThreads";
    public static final String ShareNettyEventProcessor = "shareNettyEventProcessor";

    /**
     * Names of further configuration tables, kept alongside the common one in a table collection.
     */
    public static final String ClientEndpointsConfigTable = "ClientEndpointsConfigTable";
    public static final String ServerEndpointsConfigTable = "ServerEndpointsConfigTable";
    public static final String EdgeDispatcherConfigTable = "EdgeDispatcherConfigTable";

    /**
     * Field keys for endpoint rows; none of these four is read by the builder or module base in
     * this document.
     */
    public static final String Name = "name";
    private static final String Id = "id";
    public static final String Uri = "uri";
    public static final String MaxConnections = "maxConnections";

    /**
     * Default values are raw numbers with no unit conversion, so callers must read each one in the
     * unit its consumer expects.
     */
    public class DefaultValues {
        public static final int MaxBinaryMessageSize = 8192;
        public static final int MaxTextMessageSize = 1024;
        /**
         * The product is 10000, against 600 for IdleSessionTimeout and 480 for IdlePingRate below.
         */
        public static final int PingTimeout = 10 * 1000;
        public static final int ConnectTimeout = 10 * 1000;
        public static final int IdleSessionTimeout = 10 * 60;
        public static final int IdlePingRate = 8 * 60;
        private static final int MaxConnections = 1;
        public static final int AuthTimeout = 3;
        private static final int ClientIOThreads = 16;
        public static final boolean UseOIO = false;
        public static final boolean IgnoreSSLErrors = false;
        public static final int RequestTimeout = 30;

        private static final boolean EnableNettyServer = false;
        private static final boolean ShareNettyEventProcessor = true;
        private static final int AcceptThreads = 2;
        private static final int WorkerThreads = 16;
        private static final int DispatcherThreads = 100;
    }
}
