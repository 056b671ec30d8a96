/*
 * Routes each incoming chunk to the MultiPartMessage for its request and session, creating one on
 * the first chunk, and returns the decoded message once a chunk completes it. After each chunk, a
 * shared daemon timer is started or cancelled depending on whether any messages are pending. While
 * running, the timer drops messages whose parts have stopped arriving for longer than their
 * timeout.
 */
package com.brilabex.sdkbackport;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages message parts and will create the overall message once
 * all of the message parts are received. Also handles a timeout if
 * the full message isn't received within a certain time frame.
 * 
 *
 */
public class MultiPartMessageManager {
	/**
	 * Keyed by request ID and session ID, so both must match for chunks to join one message.
	 */
	private ConcurrentHashMap<String, MultiPartMessage> messageMap = new ConcurrentHashMap<String, MultiPartMessage>();
    private AtomicReference<Timer> gcTimer = new AtomicReference<>();
    
    private static final Logger LOG = LoggerFactory.getLogger(MultiPartMessageManager.class);

    private static final int GC_PERIOD_MS = 2000;

    class GarbageCollectorTimer extends TimerTask {
        @Override
        public void run() {
            Collection<MultiPartMessage> messages = messageMap.values();
            long now = System.currentTimeMillis();
            for (MultiPartMessage message : messages) {
                // With a last part at 10,000 ms and a 5,000 ms timeout, the message expires once
                // now passes 15,000; checks run every 2 s, so expiry can come up to that much
                // later.
                if (message.getLastPartTimeReceived() + message.getMessageTimeout() < now) {
                    LOG.info("Multipart message timed out for message:  {}", message.getLogString());
                    message.timedOut();
                    // Removing through the values view deletes the entry while iteration
                    // continues, which the concurrent map permits.
                    messages.remove(message);
                }
            }
        }
    }

    private MultiPartMessage getMessage(V1MessageHeader header, V1MultiPartHeader multiPartHeader, long messageTimeoutMs) {
        MultiPartMessage message = messageMap.get(getUniqueId(header));
        if (message == null) {
            message = new MultiPartMessage(multiPartHeader.packetCount, messageTimeoutMs);
            // putIfAbsent settles a race between two first chunks: the losing thread drops its new
            // message and uses the one already stored.
            MultiPartMessage putResult = messageMap.putIfAbsent(getUniqueId(header), message);
            if (putResult != null) {
                message = putResult;
            }
        }
        
        return message;
    }

    private String getUniqueId(V1MessageHeader header) {
    	return header.getRequestId() + "-" + header.getSessionId();
    }
    
    private V1Message finish(V1MessageHeader header, MultiPartMessage message, AbstractMessageDecoder<V1Message, V1MessageHeader> decoder) {
        V1Message result = message.completeIfDone(decoder);
        if (result != null) {
            // Only a completed message leaves the map; incomplete ones wait for more chunks or for
            // the timer.
            messageMap.remove(getUniqueId(header));
        }

        manageTimeoutGarbageCollector();
        return result;
    }

    /**
     * Keeps the GC timer running only while there still are messages active in the
     * message map. The timer is cancelled once there is no work left for it.
     */
    private void manageTimeoutGarbageCollector() {
        // Checked after every chunk, so the timer stops once the last pending message completes.
        if (messageMap.isEmpty()) {
            Timer timer = gcTimer.getAndSet(null);
            if (timer != null) {
                timer.cancel();
            }
        } else if (gcTimer.get() == null) {
            Timer newTimer = new Timer("Multipart message gc timer", true);
            // Only the thread that installs its timer schedules it; a thread that loses the race
            // cancels its own, so just one timer runs.
            if (gcTimer.compareAndSet(null, newTimer)) {
                newTimer.scheduleAtFixedRate(new GarbageCollectorTimer(), GC_PERIOD_MS, GC_PERIOD_MS);
            } else {
                newTimer.cancel();
            }
        }
    }

    public V1Message addMessage(V1MessageHeader header,
                                V1MultiPartHeader multiPartHeader,
                                ReceiveCallback callback,
                                ByteBuffer buffer,
                                AbstractMessageDecoder<V1Message, V1MessageHeader> decoder,
                                long messageTimeoutMs) {
        MultiPartMessage message = getMessage(header, multiPartHeader, messageTimeoutMs);
        message.addMessagePart(header, multiPartHeader, callback, buffer);
        return finish(header, message, decoder);
    }

    public V1Message addMessage(V1MessageHeader header,
                                V1MultiPartHeader multiPartHeader,
                                ReceiveCallback callback,
                                ByteBuffer[] buffer,
                                AbstractMessageDecoder<V1Message, V1MessageHeader> decoder,
                                long messageTimeoutMs) {

        MultiPartMessage message = getMessage(header, multiPartHeader, messageTimeoutMs);
        message.addMessagePart(header, multiPartHeader, callback, buffer);
        return finish(header, message, decoder);
    }
}
