/*
 * Buffers stream entry messages in bounded queues and hands them in batches to processEntries.
 * initialize builds a StreamEntryEngine from configuration, and start launches its scheduler.
 * queueEntry hashes each message's key to pick one of the engine's queues, and one
 * StreamQueueChecker per queue drains a batch when a delete message is waiting, when the size
 * threshold is reached or when the wait time has passed. Suspension is checked through both a
 * named semaphore and the engine's own flag. stop waits up to ten seconds for the queues to empty
 * and then discards the rest, and updateSettings swaps in a new engine that starts once the old
 * one has drained. The counters are only assigned in registerMetrics, so it has to run before
 * entries are queued.
 */
package com.brilabex.persistence.provider;

import com.codahale.metrics.Counter;
import com.brilabex.datastorage.IEntry;
import com.brilabex.locking.Lock;
import com.brilabex.locking.LockHelper;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metrics.MetricInfo;
import com.brilabex.metrics.MetricsStateManager;
import com.brilabex.metrics.collection.MetricCollector;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ConfigurationTableCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.NumberPrimitive;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.util.Args;
import org.slf4j.Logger;

/**
 * M messages supply the routing key through getKey and a delete flag through isDelete;
 * processEntries receives each drained batch as an ArrayList.
 */
public abstract class StreamEntryProcessor<T extends IEntry, M extends IStreamEntryMessage<T>> implements IStreamEntryDataProcessor<T, M> {

    private static final boolean DEFAULT_AUTOSTART = true;
    public static final int MAX_RETRY_COUNT = 5;

    private static final Logger logger = LogUtilities.getInstance().getApplicationLogger(StreamEntryProcessor.class);

    protected static final String QUEUE_SIZE = "queueSize";
    protected static final String TOTAL_WRITES_QUEUED = "totalWritesQueued";
    protected static final String TOTAL_WRITES_NOT_QUEUED = "totalWritesNotQueued";
    protected static final String TOTAL_WRITES_PERFORMED = "totalWritesPerformed";
    protected static final String TOTAL_BATCHES_FAILED = "totalBatchesFailed";
    protected static final String TOTAL_BATCHES_WRITTEN = "totalBatchesWritten";

    /**
     * Only stored and returned here; nothing in this class starts the engine based on it.
     */
    private boolean isAutoStart = DEFAULT_AUTOSTART;
    /**
     * Volatile because producer threads read it in queueEntry while start and stop write it from
     * another thread.
     */
    private volatile boolean isRunning = false;
    /**
     * Once set, it is never reset, so the not-running warning is logged at most once per instance,
     * even across restarts.
     */
    private boolean warningMessageLogged = false;
    /**
     * Read through getBlockOnFullQueue on every enqueue: true makes producers wait for space with
     * put, false drops the message with offer and counts it as not queued.
     */
    protected boolean blockOnFullQueue = false;
    /**
     * True only while stop is draining, so queueEntry rejects new work until the queues have been
     * emptied or cleared.
     */
    private volatile boolean shutdownInitiated = false;
    public static final int MAX_PROCESSING_PERMITS = Integer.MAX_VALUE;

    /**
     * Clamp bounds applied by the engine's setters; the scan time has only a lower bound, and the
     * thread count is not clamped here.
     */
    static class DefaultValueLimits {
        static final Integer MAX_ALLOWED_WAIT_TIME = 1000000;
        static final Integer MIN_ALLOWED_WAIT_TIME = 500;
        static final Integer MAX_ALLOWED_BLOCK_SIZE = 1000000;
        static final Integer MIN_ALLOWED_BLOCK_SIZE = 50;
        static final Integer MAX_ALLOWED_QUEUE_SIZE = 10000000;
        static final Integer MIN_ALLOWED_QUEUE_SIZE = 100000;
        static final Integer MAX_ALLOWED_SIZE_THRESHOLD = 100000;
        static final Integer MIN_ALLOWED_SIZE_THRESHOLD = 1;
        static final Integer MIN_ALLOWED_SCAN_TIME = 1;
    }

    /**
     * Holding the lock means processing is suspended (isProcessingSuspended returns isLocked); it
     * stays null if the lookup in the constructor throws.
     */
    private Lock suspendProcessingPermits;

    /**
     * All five counters are null until registerMetrics assigns them, yet the engine and its
     * checkers increment them.
     */
    private Counter totalWritesQueued;
    private Counter totalWritesNotQueued;
    private Counter totalWritesPerformed;
    private Counter totalBatchesFailed;
    private Counter totalBatchesWritten;

    /**
     * updateSettings replaces this reference, so every method that delegates to it always targets
     * the most recent engine.
     */
    protected StreamEntryEngine streamEntryEngine;
    /**
     * Lives on the outer class, so it holds only the checkers of whichever engine was started
     * last.
     */
    protected List<StreamEntryEngine.StreamQueueChecker> streamQueueCheckers = new ArrayList<>();

    protected StreamEntryProcessor() {
        try {
            // The semaphore name is built from the concrete subclass's simple name followed by the
            // fixed suffix.
            suspendProcessingPermits = LockHelper.getSemaphore(getClass().getSimpleName() + "suspendProcessingPermits", MAX_PROCESSING_PERMITS);
        } catch (Exception ex) {
            logger.error("Unable to initialize stream suspend processing lock", ex);
        }
    }

    public boolean getBlockOnFullQueue() {
        return blockOnFullQueue;
    }

    @Override
    public void initialize(ConfigurationTableCollection configuration) {
        String tableName = getConfigurationTableName();

        // Each value is read as a Number and truncated to int; the engine constructor then clamps
        // these values to DefaultValueLimits.
        int maxWaitTime = ((Number)configuration.getValue(tableName, "maximumWaitTime")).intValue();
        int eventBlockSize = ((Number)configuration.getValue(tableName, "sizeThreshold")).intValue();
        int scanRate = ((Number)configuration.getValue(tableName, "scanRate")).intValue();
        int maxBlockSize = ((Number)configuration.getValue(tableName, "maximumBlockSize")).intValue();
        int maxQueueSize = ((Number)configuration.getValue(tableName, "maximumQueueSize")).intValue();

        int processingThreads = 0;
        // Only the thread count has a default (1); a value of zero or less is ignored by the
        // engine, which keeps one thread.
        processingThreads = ((Number)configuration.getValueWithDefault(tableName,
                "numberOfProcessingThreads", 1)).intValue();

        // The engine is created suspended and without a scheduler, so entries sit in the queue
        // until start runs.
        streamEntryEngine = new StreamEntryEngine(maxBlockSize, maxWaitTime, eventBlockSize, scanRate, maxQueueSize,
                processingThreads);
    }

    @Override
    public void queueEntry(M message) {
        // Entries rejected here are silently dropped and are not counted in totalWritesNotQueued.
        if (!isRunning || shutdownInitiated) {
            if (!warningMessageLogged) {
                logger.warn("WARNING: StreamProcessing Subsystem is Not Running - cannot process stream entries");
                warningMessageLogged = true;
            }
        } else {
            streamEntryEngine.queueEntry(message);
        }
    }

    @Override
    public int getQueueSize() {
        return streamEntryEngine.getQueueSize();
    }

    public String getCollationKey(M streamEntryMessage) {
        return streamEntryMessage.getKey();
    }

    /**
     * Puts the message at the head of its key's queue so the next drain takes it first; it skips
     * the isRunning check, and LinkedBlockingDeque.addFirst throws IllegalStateException when that
     * queue is full.
     */
    public void addFirst(M message) {
        streamEntryEngine.addFirst(message);
    }

    @Override
    public boolean isRunning() {
        return isRunning;
    }

    @Override
    public boolean getAutoStart() {
        return isAutoStart;
    }

    @Override
    public void setAutoStart(boolean autoStart) {
        isAutoStart = autoStart;
    }

    @Override
    public void start() {
        // startEngine returns early if a live scheduler exists, so calling start twice does not
        // create a second pool.
        streamEntryEngine.startEngine();
        isRunning = true;
    }

    @Override
    public void stop() {
        // A private single-thread poller checks the total queue size every 10 ms and completes the
        // future once it reaches zero.
        ScheduledExecutorService queueCleanupScheduler = Executors.newSingleThreadScheduledExecutor();
        // Set before waiting so producers stop adding entries while the checkers drain what is
        // already queued.
        shutdownInitiated = true;
        CompletableFuture<Boolean> completionFuture = new CompletableFuture<>();
        queueCleanupScheduler.scheduleAtFixedRate(
                () -> {
                    if (getQueueSize() == 0) {
                        completionFuture.complete(true);
                    }
                },
                0L, 10L, TimeUnit.MILLISECONDS
        );
        try {
            // A timeout after 10 seconds, or an interruption, lands in the catch block; either way
            // the finally block discards what remains.
            completionFuture.get(10L, TimeUnit.SECONDS);
        } catch(Exception e){
            logger.warn("Stream Queue entries not processed within time limit. Processing may have been interrupted or timed out");
        } finally {
            queueCleanupScheduler.shutdownNow();
            queueCleanupScheduler = null;
            // The logged count is whatever was still queued after the wait, i.e. the entries about
            // to be lost.
            logger.warn("Clearing Stream Queue - {} Entries Will Be Discarded", getQueueSize());
            // Queues are cleared before the scheduler shuts down, so checkers that run in the
            // meantime see an empty queue and return at once.
            streamEntryEngine.clearQueues();
            logger.info("Shutting Down Stream Queue...");
            streamEntryEngine.shutdownEngine();
            logger.info("Stream Queue Shut Down...");
            // Both flags go back to their initial state so start can be called again on the same
            // engine.
            isRunning = false;
            shutdownInitiated = false;
        }
    }

    @Override
    public boolean isProcessingSuspended() throws Exception {
        return suspendProcessingPermits.isLocked();
    }

    @Override
    public synchronized void suspendProcessing() throws Exception {
        // Both branches take the lock; only the call that moves from unsuspended to suspended also
        // sleeps, for twice maxWaitTime, e.g. 4000 ms with the 2000 ms default.
        if (isProcessingSuspended()) {
            suspendProcessingPermits.lock();
        } else {
            suspendProcessingPermits.lock();
            // wait for stream processors with at least one full timer cycle to complete
            try {
                Thread.sleep(getMaxWaitTime() * 2);
            } catch (InterruptedException e) {
                // ignore
            }
        }
    }

    @Override
    public synchronized void resumeProcessing() throws Exception {
        suspendProcessingPermits.unlock();
    }

    @Override
    public synchronized ValueCollection updateSettings(ValueCollection vc) {
        StreamEntryEngine oldEngine = streamEntryEngine;
        int maxWaitTime = ((NumberPrimitive)vc.getPrimitive("maximumWaitTime")).getValue().intValue();
        int maxBlockSize = ((NumberPrimitive)vc.getPrimitive("maximumBlockSize")).getValue().intValue();
        int eventBlockSize = ((NumberPrimitive)vc.getPrimitive("sizeThreshold")).getValue().intValue();
        int scanRate = ((NumberPrimitive)vc.getPrimitive("scanRate")).getValue().intValue();
        int maxQueueSize = ((NumberPrimitive)vc.getPrimitive("maximumQueueSize")).getValue().intValue();
        int processingThreads = ((NumberPrimitive)vc.getPrimitive("numberOfProcessingThreads")).getValue().intValue();
        StreamEntryEngine newEngine = new StreamEntryEngine(maxBlockSize, maxWaitTime, eventBlockSize, scanRate,
                maxQueueSize, processingThreads);

        vc.put("maximumWaitTime", new NumberPrimitive(newEngine.getMaxWaitTime()));
        vc.put("maximumBlockSize", new NumberPrimitive(newEngine.getMaxBlockSize()));
        vc.put("sizeThreshold", new NumberPrimitive(newEngine.getEventBlockSize()));
        vc.put("scanRate", new NumberPrimitive(newEngine.getMinScanRate()));
        vc.put("maximumQueueSize", new NumberPrimitive(newEngine.getMaxQueueSize()));
        vc.put("numberOfProcessingThreads", new NumberPrimitive(newEngine.getNumberOfProcessingThreads()));
        // From here on, new entries go to the new engine, which is still suspended with no
        // scheduler, so they wait until the switch thread starts it.
        streamEntryEngine = newEngine;
        logger.debug("The data processing settings were changed. Thus shutting down the old engine and starting new" +
                " one.");

        // Start the engine in a separate thread when the old engine is drained completely
        new Thread(() -> {
            try {
                while (oldEngine.getQueueSize() > 0) {
                    Thread.sleep(200);
                }
                oldEngine.shutdownEngine();
            } catch (InterruptedException e) {
                logger.error("While creating a new StreamEntryEngine, the old engine could not be drained completely." +
                        " Starting new engine anyway.");
            } finally {
                newEngine.startEngine();
            }

        }, "StreamEntryProcessorEngineSwitchTask").start();

        // Returns the same collection it received, now holding the clamped values.
        return vc;
    }

    /**
     * Package-private so the gauges and suspendProcessing can read it; it reads the current
     * engine, so values change after updateSettings.
     */
    int getMaxWaitTime() {
        return streamEntryEngine.getMaxWaitTime();
    }

    private int getMaxBlockSize() {
        return streamEntryEngine.getMaxBlockSize();
    }

    private int getMinScanRate() {
        return streamEntryEngine.getMinScanRate();
    }

    private int getMaxQueueSize() {
        return streamEntryEngine.getMaxQueueSize();
    }

    private int getEventBlockSize(){
        return streamEntryEngine.getEventBlockSize();
    }

    private int getNumberOfProcessingThreads() { return streamEntryEngine.getNumberOfProcessingThreads(); }

    @Override
    public void registerMetrics(String providerName) {
        // Each gauge is a method reference that reads streamEntryEngine when sampled, so after an
        // engine swap the gauges report the new engine's settings.
        MetricsStateManager.registerGauge(
                createMetricInfo(providerName, "maximumWaitTime", "Maximum wait time before flushing stream buffer " +
                        "(milliseconds)"),
                this::getMaxWaitTime);
        MetricsStateManager.registerGauge(
                createMetricInfo(providerName, "maximumBlockSize", "Maximum number of stream writes processed in one " +
                        "block"),
                this::getMaxBlockSize);
        MetricsStateManager.registerGauge(
                createMetricInfo(providerName, "scanRate", "Rate stream queue is checked (milliseconds)"),
                this::getMinScanRate);
        MetricsStateManager.registerGauge(
                createMetricInfo(providerName, "maximumQueueSize", "Maximum number of stream entries to queue"),
                this::getMaxQueueSize);
        MetricsStateManager.registerGauge(
                createMetricInfo(providerName, "sizeThreshold", "Maximum number of items accumulated before flushing " +
                        "stream buffer"),
                this::getEventBlockSize);
        MetricsStateManager.registerGauge(
                createMetricInfo(providerName, "numberOfProcessingThreads", "Number of processing threads"),
                this::getNumberOfProcessingThreads);
        MetricsStateManager.registerGauge(
                createMetricInfo(providerName, "queueSize", "Number of stream entries currently queued"),
                this::getQueueSize);

        totalWritesQueued = MetricsStateManager.addOrGetCounter(
                createMetricInfo(providerName, "totalWritesQueued", "Number of stream entries that have been queued"));
        totalWritesNotQueued = MetricsStateManager.addOrGetCounter(
                createMetricInfo(providerName, "totalWritesNotQueued", "Number of stream entries that failed to be " +
                        "added to the queue"));
        totalWritesPerformed = MetricsStateManager.addOrGetCounter(
                createMetricInfo(providerName, "totalWritesPerformed", "Number of stream entries that have been performed"));
        totalBatchesFailed = MetricsStateManager.addOrGetCounter(
                createMetricInfo(providerName, "totalBatchesFailed", "Number of failed batch writes to stream"));
        totalBatchesWritten = MetricsStateManager.addOrGetCounter(
                createMetricInfo(providerName, "totalBatchesWritten", "Number of batch writes that have been performed"));
    }

    @Override
    public InfoTable getPerformanceMetrics(String providerName) throws Exception {
        return MetricCollector.getMetrics(
                "Platform.Core.PersistenceProvider",
                buildMetricCategoryName(providerName));
    }

    @Override
    public void resetPerformanceMetrics() {
        // Each counter is zeroed by subtracting its current count; the two batch counters are not
        // touched and keep their totals.
        totalWritesQueued.dec(totalWritesQueued.getCount());
        totalWritesNotQueued.dec(totalWritesNotQueued.getCount());
        totalWritesPerformed.dec(totalWritesPerformed.getCount());
    }

    /**
     * Every metric of this processor is filed under the same fixed group, the category from
     * buildMetricCategoryName, and server level.
     */
    private MetricInfo createMetricInfo(String providerName, String metricName, String description) {
        return new MetricInfo(
                "Platform.Core.PersistenceProvider",
                buildMetricCategoryName(providerName),
                MetricInfo.MetricLevel.SERVER,
                metricName,
                description);
    }

    private String buildMetricCategoryName(String providerName) {
        // Args.notEmpty throws IllegalArgumentException for a null or empty provider name; the
        // category is the provider name, a dot, and getDataProcessingType's value.
        Args.notEmpty(providerName, "providerName");
        return providerName + "." + getDataProcessingType();
    }

    /**
     * An inner class, so it uses the outer counters, processEntries, isProcessingSuspended and
     * getBlockOnFullQueue directly.
     */
    class StreamEntryEngine {
        /**
         * These defaults apply as-is only with the no-argument constructor; the six-argument
         * constructor replaces them with clamped values.
         */
        static final int DEFAULT_WAIT_TIME = 2 * 1000;
        static final int DEFAULT_MAX_BLOCK_SIZE = 2500;
        static final int DEFAULT_BLOCK_SIZE = 500;
        static final int DEFAULT_SCAN_RATE = 5;
        static final int DEFAULT_MAX_QUEUE_SIZE = 250000;
        static final int DEFAULT_PROCESSING_THREADS = 1;

        private int maxBlockSize = DEFAULT_MAX_BLOCK_SIZE;
        private int maxWaitTime = DEFAULT_WAIT_TIME;
        private int eventBlockSize = DEFAULT_BLOCK_SIZE;
        private int scanRate = DEFAULT_SCAN_RATE;
        private int maxQueueSize = DEFAULT_MAX_QUEUE_SIZE; // The max number of entries the stream queue holds
                                            // before rejecting new write requests
        private int processingThreads = DEFAULT_PROCESSING_THREADS;

        /**
         * Maps indexes 0 to processingThreads-1 to a deque; it is filled only during construction
         * and only read afterwards.
         */
        protected Map<Integer, DeleteMessagesLinkedBlockingDeque<M>> streamWriteQueueMap = new HashMap<>();
        /**
         * Null until startEngine runs, and set back to null after shutdown once the wait loop ends
         * without interruption.
         */
        private ScheduledExecutorService scheduler;
        /**
         * Engine-level suspension: true from construction until startEngine, and checkers skip
         * their queue while it is true.
         */
        private boolean isSuspended = false;

        public StreamEntryEngine(int maxBlockSize, int maxWaitTime, int eventBlockSize, int scanRate,
                                 int maxQueueSize, int processingThreads) {
            // Thread count and queue size have to be set before setupStreamQueueMap, which divides
            // one by the other, e.g. 250000 entries over 4 threads gives each deque a capacity of
            // 62500.
            setMaxWaitTime(maxWaitTime);
            setMaxBlockSize(maxBlockSize);
            setEventBlockSize(eventBlockSize);
            setMinScanRate(scanRate);
            setMaxQueueSize(maxQueueSize);
            setNumberOfProcessingThreads(processingThreads);

            setupStreamQueueMap();
            setSuspended(true);
        }

        public StreamEntryEngine() {
            // With the defaults this builds a single deque holding all 250000 entries.
            setupStreamQueueMap();
            this.isSuspended = true;
        }

        public boolean isSuspended() {
            return isSuspended;
        }

        public void setSuspended(boolean isSuspended) {
            this.isSuspended = isSuspended;
        }

        private void setMaxWaitTime(int maxWaitTime) {
            // Out-of-range values are clamped rather than rejected, e.g. 100 becomes 500 and
            // 2000000 becomes 1000000.
            if (maxWaitTime < DefaultValueLimits.MIN_ALLOWED_WAIT_TIME) {
                logger.warn("Attempt to set Stream Entry Processor maximum wait time to {} which is beyond system " +
                                "limits, forcing value to {}",
                        maxWaitTime, DefaultValueLimits.MIN_ALLOWED_WAIT_TIME);
                maxWaitTime = DefaultValueLimits.MIN_ALLOWED_WAIT_TIME;
            } else if (maxWaitTime > DefaultValueLimits.MAX_ALLOWED_WAIT_TIME) {
                logger.warn("Attempt to set Stream Entry Processor maximum wait time to {} which is beyond system " +
                                "limits, forcing value to {}",
                        maxWaitTime, DefaultValueLimits.MAX_ALLOWED_WAIT_TIME);
                maxWaitTime = DefaultValueLimits.MAX_ALLOWED_WAIT_TIME;
            }
            this.maxWaitTime = maxWaitTime;
        }

        int getMaxWaitTime() {
            return this.maxWaitTime;
        }

        private void setMaxBlockSize(int maxBlock) {
            // Bounds the number of entries one drain may take, between 50 and 1000000.
            if (maxBlock > DefaultValueLimits.MAX_ALLOWED_BLOCK_SIZE) {
                logger.warn("Attempt to set Stream Entry Processor maximum block size to {} which is beyond system " +
                                "limits, forcing value to {}",
                        maxBlock, DefaultValueLimits.MAX_ALLOWED_BLOCK_SIZE);
                maxBlock = DefaultValueLimits.MAX_ALLOWED_BLOCK_SIZE;
            } else if (maxBlock < DefaultValueLimits.MIN_ALLOWED_BLOCK_SIZE.intValue()) {
                logger.warn("Attempt to set Stream Entry Processor maximum block size to {} which is beyond system " +
                                "limits, forcing value to {}",
                        maxBlock, DefaultValueLimits.MIN_ALLOWED_BLOCK_SIZE);
                maxBlock = DefaultValueLimits.MIN_ALLOWED_BLOCK_SIZE;
            }
            this.maxBlockSize = maxBlock;
        }

        int getMaxBlockSize() {
            return this.maxBlockSize;
        }

        private void setEventBlockSize(int blockSize) {
            // The threshold is the queue length that triggers a flush, clamped between 1 and
            // 100000.
            if (blockSize > DefaultValueLimits.MAX_ALLOWED_SIZE_THRESHOLD) {
                logger.warn("Attempt to set Stream Entry Processor maximum size threshold to {} which is beyond " +
                                "system limits, forcing value to {}",
                        blockSize, DefaultValueLimits.MAX_ALLOWED_SIZE_THRESHOLD.intValue());
                blockSize = DefaultValueLimits.MAX_ALLOWED_SIZE_THRESHOLD;
            } else if (blockSize < DefaultValueLimits.MIN_ALLOWED_SIZE_THRESHOLD) {
                logger.warn("Attempt to set Stream Entry Processor maximum size threshold to {} which is beyond " +
                                "system limits, forcing value to {}",
                        blockSize, DefaultValueLimits.MIN_ALLOWED_SIZE_THRESHOLD);
                blockSize = DefaultValueLimits.MIN_ALLOWED_SIZE_THRESHOLD;
            }
            this.eventBlockSize = blockSize;
        }

        int getEventBlockSize() {
            return this.eventBlockSize;
        }

        private void setMinScanRate(int scanRate) {
            // Any value below 1 ms becomes 1; there is no upper bound.
            if (scanRate < DefaultValueLimits.MIN_ALLOWED_SCAN_TIME) {
                logger.warn("Attempt to set Stream Entry Processor scan rate to {} which is beyond system limits," +
                                " forcing value to {}",
                        scanRate, DefaultValueLimits.MIN_ALLOWED_SCAN_TIME);
                scanRate = DefaultValueLimits.MIN_ALLOWED_SCAN_TIME;
            }
            this.scanRate = scanRate;
        }

        int getMinScanRate() {
            return this.scanRate;
        }

        private void setMaxQueueSize(int queue) {
            // The bound applies to the total across all deques, which setupStreamQueueMap splits
            // with integer division, e.g. 100000 over 3 threads gives 33333 each, 99999 in all.
            if (queue > DefaultValueLimits.MAX_ALLOWED_QUEUE_SIZE) {
                logger.warn("Attempt to set Stream Entry Processor maximum value stream entry queue size to {}" +
                                " which is beyond system limits, forcing value to {}",
                        queue, DefaultValueLimits.MAX_ALLOWED_QUEUE_SIZE);
                queue = DefaultValueLimits.MAX_ALLOWED_QUEUE_SIZE;
            } else if (queue < DefaultValueLimits.MIN_ALLOWED_QUEUE_SIZE) {
                logger.warn("Attempt to set Stream Entry Processor maximum value stream entry queue size to {}" +
                                " which is beyond system limits, forcing value to {}",
                        queue, DefaultValueLimits.MIN_ALLOWED_QUEUE_SIZE);
                queue = DefaultValueLimits.MIN_ALLOWED_QUEUE_SIZE;
            }
            this.maxQueueSize = queue;
        }

        int getMaxQueueSize() {
            return this.maxQueueSize;
        }

        private void setNumberOfProcessingThreads(int num) {
            // Zero or negative counts are ignored, leaving the current value (1 by default); there
            // is no upper bound.
            if ((num > 0) && processingThreads != num) {
                processingThreads = num;
            }
        }

        int getNumberOfProcessingThreads() {
            return this.processingThreads;
        }

        /**
         * Only the constructors call this, so a different thread count or queue size needs a new
         * engine, which updateSettings provides.
         */
        public void setupStreamQueueMap() {
            for (int i = 0; i < processingThreads; i++) {
                streamWriteQueueMap.put(i, new DeleteMessagesLinkedBlockingDeque<>(maxQueueSize / processingThreads));
            }
        }

        private void initializeScheduler() {
            // The pool has one thread per queue, so each checker can run on its own thread.
            scheduler = Executors.newScheduledThreadPool(processingThreads);

            // The checkers of any earlier engine are dropped from the shared list before this
            // engine's checkers are added.
            streamQueueCheckers.clear();
            for (int i = 0; i < processingThreads; i++) {
                StreamQueueChecker streamQueueChecker = new StreamQueueChecker(streamWriteQueueMap.get(i));
                // With a fixed delay, the next scan starts scanRate ms after the previous run
                // finishes, so runs for one queue never overlap and a slow processEntries delays
                // that queue's next scan.
                scheduler.scheduleWithFixedDelay(streamQueueChecker, 0, scanRate, TimeUnit.MILLISECONDS);
                streamQueueCheckers.add(streamQueueChecker);
            }
        }

        public void shutdownEngine() {
            if (scheduler != null) {
                try {
                    // shutdown lets a running check finish but schedules no more scans; the loop
                    // waits in 500 ms steps and gives up after 3000 ms (six waits).
                    scheduler.shutdown();
                    int waitTime = 0;
                    while (!scheduler.awaitTermination(500, TimeUnit.MILLISECONDS)) {
                        waitTime += 500;
                        if (waitTime >= 3000) {
                            logger.warn("The scheduler thread pool could not be terminated after 3 seconds.");
                            break;
                        }
                    }
                    scheduler = null;
                } catch (InterruptedException e) {
                    logger.error("The stream entry engine was not shutdown properly");
                }
            } else {
                logger.debug("The shutdownEngine was invoked but the scheduler thread pool was not started");
            }
        }

        /**
         * Synchronized so two concurrent starts cannot both pass the check and create two pools;
         * after a shutdown it builds a fresh pool.
         */
        public synchronized void startEngine() {
            if (scheduler != null && !scheduler.isShutdown()) {
                return;
            }
            logger.debug("New engine is being started for data processing.");
            isSuspended = false;
            initializeScheduler();
        }

        public String getCollationKey(M streamEntryMessage) {
            return streamEntryMessage.getKey();
        }

        public int getQueueSize() {
            // Sums the current sizes of all deques one after another, so under concurrent writes
            // the total may not match any single instant.
            return streamWriteQueueMap.values().stream().mapToInt(LinkedBlockingDeque::size).sum();
        }

        private int getQueueIndex(String key) {
            // The remainder keeps the sign of the hash, and taking its absolute value keeps the
            // index in range, e.g. a hash of -7 with 4 threads gives -3, then index 3; a given key
            // always reaches the same queue, so one checker handles its entries in order.
            return Math.abs(key.hashCode() % processingThreads);
        }

        public void addFirst(M message){
            int queueIndex = getQueueIndex(getCollationKey(message));
            DeleteMessagesLinkedBlockingDeque<M> queue = streamWriteQueueMap.get(queueIndex);
            queue.addFirst(message);
        }

        public void clearQueues() {
            streamWriteQueueMap.values().forEach(LinkedBlockingDeque::clear);
        }

        /**
         * Routes by key, then either offers (counting a full queue as not queued) or waits with
         * put (counting an interruption as not queued).
         */
        public void queueEntry(M message) {
            Integer integerKey = getQueueIndex(getCollationKey(message));
            if(!getBlockOnFullQueue()) {
                boolean offer = streamWriteQueueMap.get(integerKey).offer(message);
                if (!offer) {
                    logger.debug("The given message could not be added to the queue. Message: {}", message);
                    totalWritesNotQueued.inc();
                } else {
                    totalWritesQueued.inc();
                }
            }
            else{
                try {
                    streamWriteQueueMap.get(integerKey).put(message);
                    totalWritesQueued.inc();
                } catch (InterruptedException ex) {
                    totalWritesNotQueued.inc();
                    logger.warn("Message was not placed on the queue because {}", ex.getMessage());
                }
            }
            
        }

        /**
         * Extends TimerTask but is run by the ScheduledExecutorService as a plain Runnable, one
         * instance per deque.
         */
        class StreamQueueChecker extends TimerTask {
            final StreamEntryEngine.DeleteMessagesLinkedBlockingDeque<M> streamWriteQueue;
            /**
             * The wait-time clock starts when the checker is created and moves only when a batch
             * is drained.
             */
            long lastProcessingTime = System.currentTimeMillis();

            StreamQueueChecker(StreamEntryEngine.DeleteMessagesLinkedBlockingDeque<M> streamWriteQueue) {
                this.streamWriteQueue = streamWriteQueue;
            }

            @Override
            public void run() {
                boolean processEntries = false;
                boolean processingSuspended = false;
                ArrayList<M> entries;
                long timeNow = System.currentTimeMillis();
                int entryCount = streamWriteQueue.size();
                // An empty queue returns early without resetting the clock, so after a long idle
                // period the first new entry is flushed on the next scan once maxWaitTime has
                // passed since the last batch.
                if (entryCount == 0) {
                    return;
                }

                try {
                    processingSuspended = isSuspended() || isProcessingSuspended();
                } catch (Exception e) {
                    logger.error("Can't determine stream processing suspend state. " +
                            "Stream processing will continue by default", e);
                }

                if (processingSuspended) {
                    logger.debug("Stream processing is currently suspended...");
                    return;
                }

                // A pending delete message forces a flush ahead of the size and time rules,
                // whatever the queue length.
                if (streamWriteQueue.hasDeleteMessages()) {
                    logger.debug("Force flush of streamEntries...");
                    processEntries = true;
                } else if (entryCount >= eventBlockSize) {
                    logger.debug("Stream Entry Block Size Threshold Reached...");
                    processEntries = true;
                } else if ((timeNow - lastProcessingTime) > maxWaitTime) {
                    logger.debug("Stream Entry Max Wait Time Reached...");
                    processEntries = true;
                }

                if (processEntries) {
                    entries = new ArrayList<>();
                    // At most maxBlockSize entries leave per run; with the defaults, 6000 queued
                    // entries go out as 2500, 2500 and 1000 over three scans, since 1000 is still
                    // at least the 500 threshold.
                    streamWriteQueue.drainTo(entries, maxBlockSize);
                    // Uses the time read at the start of this run, not the time after the batch
                    // finishes.
                    lastProcessingTime = timeNow;

                    logger.debug("Processing {} Stream Entries on Thread {}", entries.size(), Thread.currentThread().getId());

                    try {
                        // If processEntries throws, the drained entries are not put back on the
                        // queue; the batch is only counted as failed and logged.
                        processEntries(entries);
                        totalBatchesWritten.inc();
                        totalWritesPerformed.inc(entries.size());
                    } catch (Exception e) {
                        totalBatchesFailed.inc();
                        LogUtilities.logExceptionDetails(StreamEntryProcessor.class, e);
                    }
                }
            }
        }

        /**
         * A deque that counts the delete messages it holds, so a checker can force a flush while
         * any are queued.
         */
        protected class DeleteMessagesLinkedBlockingDeque<T> extends LinkedBlockingDeque<T> {
            private static final long serialVersionUID = 1L;
            /**
             * Atomic because producer threads increment it while the checker thread decrements it.
             */
            private AtomicLong deleteMessageCount = new AtomicLong(0);

            public DeleteMessagesLinkedBlockingDeque(int capacity) {
                super(capacity);
            }

            @Override
            public void put(T e) throws InterruptedException {
                // Counted only after put returns, i.e. once the element is actually in the deque.
                super.put(e);
                incrementDeleteMessageCount(Collections.singletonList(e));
            }
            @Override
            public boolean offer(T e) {
                // A rejected offer leaves the count unchanged.
                boolean result = super.offer(e);
                if (result) {
                    incrementDeleteMessageCount(Collections.singleton(e));
                }
                return result;
            }

            @Override
            public int drainTo(Collection<? super T> c, int maxElements) {
                // The count is adjusted by scanning all of c, so c has to start empty (the checker
                // passes a new list) for only the drained elements to be counted.
                int items = super.drainTo(c, maxElements);
                decrementDeleteMessageCount(c);
                return items;
            }

            private void incrementDeleteMessageCount(Collection<? super T> c) {
                for(Object e : c) {
                    // Each element is cast to IStreamEntryMessage, so anything else in the deque
                    // would throw ClassCastException here.
                    if(((IStreamEntryMessage) e).isDelete()) {
                        deleteMessageCount.incrementAndGet();
                    }
                }
            }

            private void decrementDeleteMessageCount(Collection<? super T> c) {
                for(Object e : c){
                    if(((IStreamEntryMessage) e).isDelete()) {
                        deleteMessageCount.decrementAndGet();
                    }
                }
            }
            public boolean hasDeleteMessages(){
                // True while at least one counted delete message remains in the deque.
                return deleteMessageCount.get() > 0L;
            }
        }
    }
}
