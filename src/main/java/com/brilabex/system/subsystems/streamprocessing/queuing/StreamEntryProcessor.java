package com.brilabex.system.subsystems.streamprocessing.queuing;

import com.brilabex.common.utils.BrilabexMetric;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.datastorage.IEntry;
import com.brilabex.logging.LogUtilities;
import com.brilabex.system.subsystems.Subsystem;
import com.brilabex.types.InfoTable;

import java.util.ArrayList;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;

/**
 * Buffers stream entries in a deque and hands them to processEntries in batches from one scheduled
 * thread, once either the size threshold or the wait time is exceeded.
 */
public abstract class StreamEntryProcessor<T extends IEntry> {

	protected static final String MAXWAITTIME_PARAMETER = "maximumWaitTime";
	protected static final String SIZETHRESHOLD_PARAMETER = "sizeThreshold";
	protected static final String MAXBLOCKSIZE_PARAMETER = "maximumBlockSize";
	protected static final String SCANRATE_PARAMETER = "scanRate";
	protected static final String MAXQUEUESIZE_PARAMETER = "maximumQueueSize";
    private static final int DEFAULT_WAIT_TIME = 2000;
    private static final int DEFAULT_SCAN_RATE = 5;
	private static final int DEFAULT_BLOCK_SIZE = 500;
	private static final int DEFAULT_MAX_BLOCK_SIZE = 2500;
	private static final int DEFAULT_MAX_QUEUE_SIZE = 250000;
	/**
	 * Declared here for subclasses to compare against a message's retry count; this class never
	 * reads it.
	 */
	public static final int MAX_RETRY_COUNT = 5;

	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(StreamEntryProcessor.class);
	
	/**
	 * Null until a subclass creates it, and set back to null by stop, so queue access after stop
	 * throws.
	 */
	protected LinkedBlockingDeque<StreamEntryMessage<T>> _streamWriteQueue = null; 
	private long _lastProcessingTime = 0;
	protected int _maxWaitTime = DEFAULT_WAIT_TIME;

	protected int _eventBlockSize = DEFAULT_BLOCK_SIZE;
	protected int _scanRate = DEFAULT_SCAN_RATE;
	protected int _maxBlockSize = DEFAULT_MAX_BLOCK_SIZE;
	/**
	 * Only stored and reported; offer on the deque is never checked against this value here.
	 */
	protected int _maxQueueSize = DEFAULT_MAX_QUEUE_SIZE;
	protected Subsystem _subsystem;
	
	private AtomicBoolean _isProcessingSuspended = new AtomicBoolean(false);
	
	private AtomicLong _totalWritesQueued = new AtomicLong(0);
	private AtomicLong _totalWritesPerformed = new AtomicLong(0);
	
	private ScheduledExecutorService _scheduler;
	
	private boolean _isRunning = false;
	
	public abstract void initialize(Subsystem subsystem, String threadName);
	public abstract void processEntries(ArrayList<StreamEntryMessage<T>> entries) throws Exception;
	
	/**
	 * Messages offered before start or after stop are dropped, and the warning is logged just once
	 * per processor instance.
	 */
	public void queueStreamEntry(StreamEntryMessage<T> message) {
	    
	    if (_isRunning) {
    		// The offer result is ignored, so a rejected entry still counts towards
    		// totalWritesQueued.
    		_streamWriteQueue.offer(message);
    		_totalWritesQueued.incrementAndGet();
	    }
	    else {
	        if (!_warningMessageLogged) {
	            _logger.warn("WARNING: StreamProcessing Subsystem is Not Running - cannot process stream entries");
	            _warningMessageLogged = true;
	        }
	    }
	}
	
	/**
	 * Throws if called before the queue exists or after stop.
	 */
	public int getQueueSize() {
		return _streamWriteQueue.size();
	}
	
	// Nested class to check the queue to see if stream entries need
	// processing
	class StreamQueueChecker extends TimerTask {
		// constructor
		public StreamQueueChecker() {
		}

		// implement this to perform the queue check - handle exceptions
		// in here 'cause this is meant to run forever
		public void run() {

			boolean processEntries = false;
			
		    // While suspended the queue keeps growing and the wait-time clock is not reset, so the
		    // first check after resuming flushes at once.
		    if (isProcessingSuspended()) 
            {
                if (_logger.isDebugEnabled())
                { // be nice to log
                    _logger.debug("Stream processing is currently suspended...");
                }
                return;
            }
		    
			// check time if no event has hit the size threshold yet...
			long timeNow = System.currentTimeMillis();
			
			// get the size of the queue
			int entryCount = _streamWriteQueue.size();
			// Strictly greater: with a threshold of 500, 500 queued entries wait for the timer and
			// 501 trigger a flush.
			if (entryCount > _eventBlockSize) {
				// we have hit the size threshold - set to process events
				processEntries = true;
				if (_logger.isDebugEnabled()) {  //be nice to log 
					_logger.debug("Stream Entry Block Size Threshold Reached...");
				}
			} else {
				// we have not yet hit the size threshold - check to see if
				// we've hit the max wait time
				if (timeNow - _lastProcessingTime > _maxWaitTime) {
					// we have hit the max wait time - set to process events
					processEntries = true;
					if (_logger.isDebugEnabled()) {  //be nice to log  
						_logger.debug("Stream Entry Max Wait Time Reached...");
					}
				} 
			}

			// ok - check the flag to determine if we need to process events or
			// need to keep waiting...
			if (processEntries) {
			    //pull off the entries in block sized chunks
			    ArrayList<StreamEntryMessage<T>> entries = new ArrayList<StreamEntryMessage<T>>();
			    // At most _maxBlockSize entries leave per pass; with 6000 queued and a block size
			    // of 2500, three passes (2500, 2500, 1000) drain the queue, one per scan.
			    _streamWriteQueue.drainTo(entries, _maxBlockSize);
				// Set before processing, so a slow or failing batch still restarts the wait-time
				// clock.
				_lastProcessingTime = timeNow;
			    if (_logger.isDebugEnabled()) {
					_logger.debug("Processing " + entries.size() + " Stream Entries on Thread " + Thread.currentThread().getId() );
			    }
			    
				// Failed entries are already drained and are not requeued here; any retry is up to
				// processEntries.
				try {
				    processEntries(entries);
				    // Only counted when the whole batch succeeds.
				    _totalWritesPerformed.addAndGet(entries.size());
				}
				catch (Exception e) { 
				    // log and keep the checker running
				    LogUtilities.logExceptionDetails(StreamEntryProcessor.class, e);
				}
			}
		}
	}
	
	public boolean isRunning() {
	    return _isRunning;
	}
	
	/**
	 * This is a default start method which schedules the queue checker at the scan rate.
	 */
	public void start() {
	    // One worker thread, so batches never overlap and _lastProcessingTime needs no locking.
	    _scheduler = Executors.newScheduledThreadPool(1);
        _lastProcessingTime = System.currentTimeMillis();
        // Fixed delay measures from the end of each run, so a slow batch delays the next check
        // rather than stacking runs. Scan rate changes take effect only on the next start.
        _scheduler.scheduleWithFixedDelay(new StreamQueueChecker(), 0, _scanRate, TimeUnit.MILLISECONDS);
        // Set last, so queueStreamEntry drops entries until the scheduler exists.
        _isRunning = true;
	}

    /**
     * This is a default stop method for stopping the processor.
     */
    public void stop() {
        // Queued entries are discarded, not flushed.
        _logger.info("Clearing Stream Queue - " + getQueueSize() + " Entries Will Be Discarded");
        _streamWriteQueue.clear();
        // stop the scheduled thread
        _logger.info("Shutting Down Stream Queue...");
        // shutdown lets a batch already running finish; it can still hold entries drained before
        // the clear.
        _scheduler.shutdown();
        _logger.info("Stream Queue Shut Down...");
        // mark the timer as gone
        _scheduler = null;
        // Later calls to getQueueSize or getBrilabexMetrics will throw until a subclass builds a
        // new queue.
        _streamWriteQueue = null;
        _isRunning = false;
    }
	
	public int getMaxWaitTime() {
		return _maxWaitTime;
	}
	
	public void setMaxWaitTime(int maxWaitTime) {
		_maxWaitTime = maxWaitTime;
	}
	
	/**
	 * Whether processing of queued entries is currently suspended.
	 */
	private boolean isProcessingSuspended()
	{
	    return _isProcessingSuspended.get();
	}
	
	/**
	 * Method for suspending processing of received entries. The entries will
	 * still be received and queued, but will not be processed
	 * until processing is resumed.
	 */
	public void suspendProcessing()
	{
	    _isProcessingSuspended.set(true);
	}
	
	public void resumeProcessing()
	{
	    _isProcessingSuspended.set(false);
	}
	
	/**
	 * Gets the event block size.
	 * 
	 * @return The size of event blocks which is used as a criteria to trigger
	 *         processing of the queue (without waiting for the max
	 *         wait time to be reached).
	 */
	private int getEventBlockSize() {
		return _eventBlockSize;
	}

	public void setEventBlockSize(int blockSize) {
		_eventBlockSize = blockSize;
	}

	public int getScanRate() {
		return _scanRate;
	}

	public void setScanRate(int scanRate) {
		_scanRate = scanRate;
	}

	public int getMaxQueueSize() {
		return _maxQueueSize;
	}
	
	public void setMaxQueueSize(int queue) {
		_maxQueueSize = queue;
	}
	
	private int getMaxBlockSize() {
		return _maxBlockSize;
	}

	public void setMaxBlockSize(int maxblock) {
		_maxBlockSize = maxblock;
	}
	
	private boolean _warningMessageLogged = false;
	
	/**
	 * Bounds exposed for validating configuration; no setter in this class enforces them.
	 */
	public static class DefaultValueLimits {
		public static final Integer MAX_ALLOWED_WAIT_TIME = 1000000;
		public static final Integer MIN_ALLOWED_WAIT_TIME =500;
		public static final Integer MAX_ALLOWED_BLOCK_SIZE = 1000000;
		public static final Integer MIN_ALLOWED_BLOCK_SIZE = 50;
		public static final Integer MAX_ALLOWED_QUEUE_SIZE = 10000000;
		public static final Integer MIN_ALLOWED_QUEUE_SIZE = 100000;
		public static final Integer MAX_ALLOWED_SIZE_THRESHOLD = 100000;
		public static final Integer MIN_ALLOWED_SIZE_THRESHOLD = 100;
		public static final Integer MIN_ALLOWED_SCAN_TIME = 2;
	}

	/**
	 * Must be called while running, since the queue size row reads the deque directly.
	 */
	public InfoTable getBrilabexMetrics() throws Exception {
		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("BrilabexMetric");
		it.addRow(BrilabexMetric.create(MAXWAITTIME_PARAMETER, "Maximum wait time before flushing stream buffer (milliseconds)", getMaxWaitTime()));
		it.addRow(BrilabexMetric.create(SIZETHRESHOLD_PARAMETER, "Maximum number of items accumulated before flushing stream buffer", getEventBlockSize()));
		it.addRow(BrilabexMetric.create(MAXBLOCKSIZE_PARAMETER, "Maximum number of stream writes processed in one block", getMaxBlockSize()));	
		it.addRow(BrilabexMetric.create(SCANRATE_PARAMETER, "Rate stream queue is checked (milliseconds)", getScanRate()));	
		it.addRow(BrilabexMetric.create(MAXQUEUESIZE_PARAMETER, "Maximum number of stream entries to queue", getMaxQueueSize()));
		it.addRow(BrilabexMetric.create("queueSize", "Number of stream entries currently queued", _streamWriteQueue.size()));
		it.addRow(BrilabexMetric.create("totalWritesQueued", "Number of stream entries that have been queued", _totalWritesQueued.get()));
		it.addRow(BrilabexMetric.create("totalWritesPerformed", "Number of stream entries that have been performed", _totalWritesPerformed.get()));
		return it;
	}

	/**
	 * Only the running totals reset; configured values and current queue size are untouched.
	 */
	public void resetBrilabexMetrics() {
		_totalWritesQueued.set(0);
		_totalWritesPerformed.set(0);
	}
}
