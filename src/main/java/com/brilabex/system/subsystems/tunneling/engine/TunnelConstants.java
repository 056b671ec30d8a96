/*
 * Shared string keys for tunnel operation names and for the fields of a tunnel's status record,
 * plus the default settings that TunnelInfo copies into each new tunnel when it is constructed.
 */
package com.brilabex.system.subsystems.tunneling.engine;

public interface TunnelConstants {
    String GetTunnel = "GetTunnel";
    String StartTunnel = "StartTunnel";
    String CompleteTunnel = "CompleteTunnel";
    String TunnelCommandToEdge = "TunnelCommandToEdge";
    String GetTunnelStatus = "GetTunnelStatus";

    String TunnelId = "tunnelId";
    String TargetThing = "targetThing";
    String TunnelName = "tunnelName";
    String Host = "host";
    String Port = "port";
    String NumConnects = "numConnects";
    String Proto = "proto";
    String IsComplete = "isComplete";

    String State = "state";
    String Code = "code";
    String Message = "message";

    String StartTime = "startTime";
    String EndTime = "endTime";
    String Duration = "duration";
    String BytesTransferred = "bytesTransferred";
    String BlockSize = "blockSize";
    String ReadTimeout = "readTimeout";
    String User = "user";
    String Cancelled = "isCancelled";
    String Destination = "destination";
    String StartupTimeout = "startupTimeout";

    /**
     * These fields are static but not final, so a change here affects only TunnelInfo objects
     * created afterwards.
     */
    class Defaults {
        /**
         * 120000 milliseconds; TunnelSession.isExpired adds this to the last touch time, which is
         * also in milliseconds.
         */
        public static int Timeout = 1000*60*2;  // 2 minutes
        public static int BlockSize = 1024 * 16; // 128 X 128 = 16k
        public static int NumConnects = 1;
        public static int ReadTimeout = 10;
        public static int StartupTimeout = 90;
    }

}
