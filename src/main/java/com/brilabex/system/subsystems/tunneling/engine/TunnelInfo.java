/*
 * Holds the status record for one tunnel: an identity fixed at construction, connection settings,
 * state, status code and message, timing, a transfer count and the idle-expiry values.
 * TunnelSession owns one instance and updates it through the package-private setters. Most of
 * those updates also touch the session. setState records start and end times as a side effect.
 * toValueCollection flattens the record, including a computed duration, under the keys from
 * TunnelConstants.
 */
package com.brilabex.system.subsystems.tunneling.engine;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.communications.common.ObjectToString;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import java.io.Serializable;

public class TunnelInfo implements Serializable {
    private static final long serialVersionUID = -108938413584733385L;

    private final String tid;
    private final int blocksize;
    private long bytesTransferred;
    private final String destination;
    private final String user;

    private RESTAPIConstants.StatusCode code;
    private String host;
    private int port;
    private int numConnects;
    private TunnelSession.TunnelProto proto;
    private TunnelSession.TunnelState state;
    private String message;
    private long startTime;
    private long endTime;
    private final int readTimeout;
    private int startupTimeout;

    private final String target;

    /**
     * Last activity time in epoch milliseconds; with timeout, also in milliseconds, it decides
     * TunnelSession.isExpired.
     */
    private long lastTouchTime;

    private int timeout;

    TunnelInfo(String tid, String target, String destination, String user) {
        this.tid = tid;
        this.target = target;
        this.destination = destination;
        this.user = user;

        this.blocksize = TunnelConstants.Defaults.BlockSize;
        this.readTimeout = TunnelConstants.Defaults.ReadTimeout;
        this.host = "";
        this.port = 0;
        // The code stays STATUS_I_AM_A_TEAPOT until setCode is called, which in this code happens
        // when the session is closed or cancelled.
        this.code = RESTAPIConstants.StatusCode.STATUS_I_AM_A_TEAPOT;
        this.message = "";
        this.proto = TunnelSession.TunnelProto.TCP;
        this.state = TunnelSession.TunnelState.PENDING;
        this.numConnects = TunnelConstants.Defaults.NumConnects;
        // startTime is set here so a PENDING tunnel already has one; setState(ACTIVE) moves it to
        // the moment of activation.
        this.startTime = System.currentTimeMillis();
        this.endTime = 0;
        this.startupTimeout = TunnelConstants.Defaults.StartupTimeout;

        this.bytesTransferred = 0;
        this.lastTouchTime = System.currentTimeMillis();
        this.timeout = TunnelConstants.Defaults.Timeout;
    }

    public int getBlockSize() {
        return this.blocksize;
    }

    public long getBytesTransferred() {
        return this.bytesTransferred;
    }

    /**
     * Only COMPLETE counts, so a CANCELLED or ERROR tunnel reports false even though it has ended.
     */
    public boolean isComplete() {
        return getState() == TunnelSession.TunnelState.COMPLETE;
    }

    public RESTAPIConstants.StatusCode getCode() {
        return code;
    }

    public String getDestination() {
        return destination;
    }

    public long getEndTime() {
        return endTime;
    }

    public String getHost() {
        return host;
    }

    public String getMessage() {
        return message;
    }

    public int getNumConnects() {
        return numConnects;
    }

    public int getPort() {
        return port;
    }

    public TunnelSession.TunnelProto getProto() {
        return proto;
    }

    public int getReadTimeout() {
        return this.readTimeout;
    }

    public long getStartTime() {
        return startTime;
    }

    public TunnelSession.TunnelState getState() {
        return state;
    }

    public String getTid() {
        return tid;
    }

    public int getStartupTimeout() {
        return this.startupTimeout;
    }

    public String getTarget() {
        return target;
    }

    public String getUser() {
        return this.user;
    }

    public long getLastTouchTime() {
        return lastTouchTime;
    }
    public int getTimeout() {
        return timeout;
    }

    public void setLastTouchTime(long lastTouchTime) {
        this.lastTouchTime = lastTouchTime;
    }

    /**
     * In milliseconds. TunnelSession.signal sets it to 0, so the session counts as expired as soon
     * as the clock passes its last touch.
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
    public void setStartupTimeout(int timeout) {
        this.startupTimeout = timeout;
    }

    /**
     * Called once per finished write with the String length of the data, so this counts characters
     * rather than encoded bytes.
     */
    void incrementBytesTransferred(long count) {
        this.bytesTransferred += count;
    }

    void setCode(RESTAPIConstants.StatusCode code) {
        this.code = code;
    }

    void setHost(String host) {
        this.host = host;
    }

    void setMessage(String message) {
        this.message = message;
    }

    void setNumConnects(int num) {
        this.numConnects = num;
    }

    void setPort(int port) {
        this.port = port;
    }

    /**
     * Matching ignores case, so "udp" or "Tcp" both work. Any other text, including null and
     * "Serial", throws TunnelException with STATUS_NOT_IMPLEMENTED and leaves proto unchanged.
     */
    void setProto(String proto) throws Exception {
        if (TunnelSession.TunnelProto.UDP.toString().equalsIgnoreCase(proto))
            this.proto = TunnelSession.TunnelProto.UDP;
        else if (TunnelSession.TunnelProto.TCP.toString().equalsIgnoreCase(proto))
            this.proto = TunnelSession.TunnelProto.TCP;
        else
            throw new TunnelException(RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED, "Unsupported protocol");
    }

    /**
     * ACTIVE restarts startTime. Every other state, PENDING included, stamps endTime, so the
     * latest non-ACTIVE change sets the end time.
     */
    void setState(TunnelSession.TunnelState state) {
        if (state == TunnelSession.TunnelState.ACTIVE)
            this.startTime = System.currentTimeMillis();
        else
            this.endTime = System.currentTimeMillis();
        this.state = state;
    }

    /**
     * Builds a fresh collection on each call. The destination is published under the tunnelName
     * key, the code as its numeric HTTP value, and the start and end times as datetimes; an end
     * time of 0 means no non-ACTIVE state has been set yet.
     */
    public ValueCollection toValueCollection() {
        ValueCollection values = new ValueCollection();

        values.put(TunnelConstants.TunnelId, new StringPrimitive(getTid()));
        values.put(TunnelConstants.TargetThing, new StringPrimitive(getTarget()));
        values.put(TunnelConstants.TunnelName, new StringPrimitive(getDestination()));
        values.put(TunnelConstants.Host, new StringPrimitive(getHost()));
        values.put(TunnelConstants.Port, new IntegerPrimitive((Number) getPort()));
        values.put(TunnelConstants.NumConnects, new IntegerPrimitive((Number) getNumConnects()));
        values.put(TunnelConstants.Proto, new StringPrimitive(getProto().toString()));

        values.put(TunnelConstants.State, new StringPrimitive(getState().toString()));
        values.put(TunnelConstants.Code, new IntegerPrimitive((Number) getCode().httpCode()));
        values.put(TunnelConstants.Message, new StringPrimitive(getMessage()));
        // Duration is derived rather than stored; see getTunnelTime.
        values.put(TunnelConstants.Duration, new IntegerPrimitive((Number) getTunnelTime()));
        values.put(TunnelConstants.StartTime, new DatetimePrimitive(getStartTime()));
        values.put(TunnelConstants.EndTime, new DatetimePrimitive(getEndTime()));
        values.put(TunnelConstants.BytesTransferred, new NumberPrimitive((Number) getBytesTransferred()));
        values.put(TunnelConstants.BlockSize, new IntegerPrimitive((Number) getBlockSize()));
        values.put(TunnelConstants.ReadTimeout, new IntegerPrimitive((Number) getReadTimeout()));
        values.put(TunnelConstants.User, new StringPrimitive(getUser()));
        values.put(TunnelConstants.IsComplete, new BooleanPrimitive(isComplete()));

        return values;
    }

    /**
     * Returns 0 while endTime is still 0; otherwise it returns the span in milliseconds. For
     * example, a start of 1000 and an end of 4500 give 3500.
     */
    private long getTunnelTime() {
        long endTime = getEndTime();
        if (endTime > 0)
            return endTime - getStartTime();
        return 0;
    }

    /**
     * Lists only identity and connection fields; state, code, times and the transfer count are
     * left out.
     */
    @Override
    public String toString() {
        ObjectToString buf = new ObjectToString(this);
        buf.append("tid", getTid());
        buf.append(TunnelConstants.Message, getMessage());
        buf.append("blocksize", getBlockSize());
        buf.append(TunnelConstants.User, getUser());
        buf.append("target", getTarget());
        buf.append(TunnelConstants.Destination, getDestination());
        buf.append(TunnelConstants.Host, getHost());
        buf.append(TunnelConstants.Port, getPort());
        buf.append(TunnelConstants.NumConnects, getNumConnects());
        return buf.toString();
    }
}
