/*
 * Runs one tunnel between a client-side sink and a server-side (edge) sink, with a TunnelInfo as
 * its shared status record. Sinks can be attached in either order, and waitForReady blocks until
 * both are set. writeToClient and writeToEdge queue data on separate single-thread executors, so
 * writes in one direction run one at a time in submission order. Writes and state changes touch
 * the session, and isExpired compares that touch time with the timeout. cancel and close store the
 * final status and then call signal, which notifies the edge, closes both sinks, releases waiters
 * and stops the executors.
 */
package com.brilabex.system.subsystems.tunneling.engine;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.UniqueID;
import com.brilabex.communications.common.ObjectToString;
import com.brilabex.communications.common.utils.TimedLock;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.logging.LogUtilities;
import com.brilabex.system.configuration.PlatformSettings;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;

import java.security.SecureRandom;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TunnelSession extends TimedLock {
    private static Logger LOG = LoggerFactory.getLogger(TunnelSession.class);

    private static UniqueID THREAD_ID = new UniqueID();

    public static final String DATA_SHAPE = "TunnelSession";

    public enum TunnelState {
        PENDING, ACTIVE, COMPLETE, CANCELLED, ERROR
    }

    public enum TunnelProto {
        TCP, UDP, Serial
    }

    private CountDownLatch isReady;

    private TunnelSink client;
    private TunnelSink server;

    private ExecutorService clientExecutor;
    private ExecutorService serverExecutor;

    private TunnelInfo tunnelInfo;

    public TunnelSession(String target, String destination, String user) {
        this.tunnelInfo = new TunnelInfo(generateTunnelId(), target, destination, user);

        // Counted down once per sink; the tunnel is ready when both the client
        // and the server sink have been set.
        this.isReady = new CountDownLatch(2);

        TunnelSession.TunnelThreadFactory tf = new TunnelThreadFactory(target);

        // Each direction has its own executor, so each keeps its own order and a slow write one
        // way does not hold up the other. Both use one factory, so their threads share a name
        // prefix.
        this.clientExecutor = Executors.newSingleThreadExecutor(tf);
        this.serverExecutor = Executors.newSingleThreadExecutor(tf);
    }

    private static String generateTunnelId() {
        // Generate a unique ID for the tunnel
        String tunnelId = null;
        // nextInt(Integer.MAX_VALUE) yields 0 to 2147483646. With a platform id "P", an id looks
        // like "48213-P"; without one it is just the number. No check against existing tunnel ids
        // is made here.
        tunnelId = Integer.toString(new SecureRandom().nextInt(Integer.MAX_VALUE));

        String platformId = PlatformSettings.getInstance().getPlatformId();
        if (!StringUtilities.isNullOrEmpty(platformId))
            tunnelId = tunnelId + "-" + platformId;

        return tunnelId;
    }

    public int getTimeout() {
        return this.tunnelInfo.getTimeout();
    }

    /**
     * The idle timeout and the overall timeout are the same value, in milliseconds.
     */
    public int getIdleTimeout() {
        return getTimeout();
    }

    public String getTid() {
        return tunnelInfo.getTid();
    }

    public TunnelSink getClientSink() {
        return this.client;
    }

    public TunnelSink getServerSink() {
        return this.server;
    }

    public TunnelInfo getTunnelInfo() {
        return tunnelInfo;
    }

    /**
     * Waits until both the client and the server sink are set.
     *
     * @param waitTime Amount of time to wait, in seconds.
     * @return true if both sinks were set before the wait time elapsed
     * @throws InterruptedException
     */
    public synchronized boolean waitForReady(int waitTime) throws InterruptedException {
        // Because the method is synchronized, concurrent callers wait one after another. After
        // signal() the latch reaches zero, so a true result alone does not mean both sinks exist.
        return isReady.await(waitTime, TimeUnit.SECONDS);
    }

    public long getLastTouchTime() {
        return tunnelInfo.getLastTouchTime();
    }

    public boolean isExpired() {
        // Example: a last touch at 10000 ms with the default 120000 ms timeout expires once the
        // clock passes 130000.
        return System.currentTimeMillis() > (tunnelInfo.getLastTouchTime() + tunnelInfo.getTimeout());
    }

    public void touch() {
        tunnelInfo.setLastTouchTime(System.currentTimeMillis());
    }

    public void setTimeout(int newTimeout) {
        tunnelInfo.setTimeout(newTimeout);
    }

    /**
     * This setter and those below touch after updating, so a status change or write counts as
     * activity and postpones expiry.
     */
    public void setCode(RESTAPIConstants.StatusCode code) {
        tunnelInfo.setCode(code);
        touch();
    }

    public void setMessage(String message) {
        tunnelInfo.setMessage(message);
        touch();
    }

    public void setState(TunnelState state) {
        tunnelInfo.setState(state);
        touch();
    }

    public void incrementBytesTransferred(long count) {
        tunnelInfo.incrementBytesTransferred(count);
        touch();
    }

    /**
     * Each call counts the latch down, so calling this twice satisfies waitForReady even while the
     * server sink is still null.
     */
    public void setClientSink(TunnelSink client) {
        this.client = client;
        touch();
        this.isReady.countDown();
    }

    public void setServerSink(TunnelSink server) {
        this.server = server;
        touch();
        this.isReady.countDown();
    }

    @Override
    public void signal() {
        // signaled() guards the body so only the first signal does the closing work. Later cancel
        // or close calls still overwrite code, message and state before reaching here.
        if (!signaled()) {
            super.signal();

            // Inform the edge device we are closing
            try {
                // A failure to notify the edge is logged and does not stop the sinks from being
                // closed.
                TunnelUtilities.complete(this, tunnelInfo.getTarget(), tunnelInfo.getMessage());
            } catch (Exception e) {
                LogUtilities.logExceptionDetails(getClass(), e, "Could not send CompleteTunnel request to edge");
            }

            // Close the tunnel sinks
            if (client != null) {
                client.close(tunnelInfo.getCode(), tunnelInfo.getMessage());
            }

            if (this.server != null) {
                this.server.close(tunnelInfo.getCode(), tunnelInfo.getMessage());
            }

            // Release any connect requests waiting for the tunnel to become ready
            this.isReady.countDown();
            // Two count-downs reach zero from the initial count of 2; extra count-downs on a zero
            // latch do nothing.
            this.isReady.countDown();

            // Each shutdown may block for up to 10 seconds while queued writes finish.
            shutdown(this.clientExecutor);
            shutdown(this.serverExecutor);

            // Set timeout to zero so the session expires
            setTimeout(0);
        }
    }

    public void cancel(RESTAPIConstants.StatusCode code, String reason) {
        close(code, reason, TunnelState.CANCELLED);
    }

    /**
     * Code, message and state must be stored before signal(), because signal passes the code and
     * message to the edge and to both sinks. A null or empty reason becomes "Tunnel closed".
     */
    private void close(RESTAPIConstants.StatusCode code, String reason, TunnelState state) {
        if (StringUtilities.isNullOrEmpty(reason))
            reason = "Tunnel closed";
        setCode(code);
        setMessage(reason);
        setState(state);
        signal();
    }

    public void close() {
        close(RESTAPIConstants.StatusCode.STATUS_SUCCESS, "Complete", TunnelState.COMPLETE);
    }

    /**
     * Server-side connection will send data to the Client-side connection by calling this method.
     *
     * @param data Data to be sent to the {@link TunnelSession#client} connection.
     */
    public void writeToClient(String data) throws Exception {
        try {
            SinkWriter writer = new SinkWriter(this, getClientSink(), data);
            // Once signal() has shut the executor down, execute rejects the task with
            // RejectedExecutionException, which reaches the caller while touch still runs in
            // finally. The sink is read now, so a null sink is reported later by SinkWriter.
            this.clientExecutor.execute(writer);
        } finally {
            touch();
        }
    }

    /**
     * Client-side connection will send data to the Server-side connection by calling this method.
     *
     * @param data Data to be sent to the Edge (over {@link TunnelSession#server} connection).
     */
    public void writeToEdge(String data) throws Exception {
        try {
            SinkWriter writer = new SinkWriter(this, getServerSink(), data);
            // Works like writeToClient, but sends to the server sink on its own executor.
            this.serverExecutor.execute(writer);
        } finally {
            touch();
        }
    }

    public InfoTable toInfoTable() throws Exception {
        // The table takes its columns from the data shape named by DATA_SHAPE, and the session
        // adds a single row.
        InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape(DATA_SHAPE);
        it.addRow(toValueCollection());
        return it;
    }

    public ValueCollection toValueCollection() {
        ValueCollection values = new ValueCollection();

        /* Add the individual TunnelInfo **/
        values.putAll(tunnelInfo.toValueCollection());

        return values;
    }

    @Override
    public String toString() {
        ObjectToString buf = new ObjectToString(this);
        buf.append(this.tunnelInfo.toString());
        return buf.toString();
    }

    /**
     * Waits up to 5 seconds for queued writes, then interrupts the running one and waits 5 more,
     * logging a warning if threads remain. An interrupt during the wait forces shutdown and
     * restores the thread's interrupt flag.
     */
    private void shutdown(ExecutorService executor) {
        executor.shutdown();
        try {
            if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                executor.shutdownNow();
                if (!executor.awaitTermination(5, TimeUnit.SECONDS))
                    LOG.warn("Write executor did not shutdown cleanly.");
            }
        } catch (InterruptedException ie) {
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    interface Messages {
        String Accepted = "Tunnel request accepted";
        String Active = "Tunnel is active";
        String Success = "Tunnel session complete";
        String Timeout = "Tunnel has timed out";
        String Interrupt = "Tunnel has been interrupted";
        String Generic = "Error occurred during tunnel session";
    }

    private class TunnelThreadFactory implements ThreadFactory {
        private final String name;

        public TunnelThreadFactory(String name) {
            this.name = "Tunnel-" + name;
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r);
            // Names read "Tunnel-<target>-<n>", with n from the static THREAD_ID shared across all
            // sessions. Daemon threads do not keep the JVM running.
            t.setName(name + "-" + THREAD_ID.counter());
            t.setDaemon(true);
            return t;
        }
    }

    /**
     * Runs on a direction's executor thread. On success it adds the data length to the transfer
     * count; any exception from the sink cancels the whole session with STATUS_COMM_ERROR.
     */
    class SinkWriter implements Runnable {
        final TunnelSession tunnel;
        final TunnelSink sink;
        final String data;

        public SinkWriter(TunnelSession tunnel, TunnelSink sink, String data) {
            this.tunnel = tunnel;
            this.sink = sink;
            this.data = data;

        }

        @Override
        public void run() {
            try {
                if (this.sink != null) {
                    sink.write(data);
                    tunnel.incrementBytesTransferred(data.length());
                } else {
                    LOG.warn("Attempting to write to null tunnel endpoint. {}", this.tunnel);
                }
            } catch (Exception e) {
                LOG.error("Failed to write {} chars to {}", data.length(), this.tunnel, e);
                // Cancel the session if there is an error writing to the target
                tunnel.cancel(RESTAPIConstants.StatusCode.STATUS_COMM_ERROR, "Write to tunnel endpoint failed.");
            }
        }
    }
}
